/*
 * Declares an empty class with no fields or methods.
 */
package net.zaltatia.libsubtitle.util.log;

public class LoggerManager{
}
