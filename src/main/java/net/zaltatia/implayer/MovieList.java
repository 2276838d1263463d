/*
 * Holds movie entries in a synchronized, serializable Vector.
 */
package net.zaltatia.implayer;

import java.io.Serializable;
import java.util.Vector;

public class MovieList implements Serializable {

	private static final long serialVersionUID = 4493526409541235875L;
	Vector<MovieListItem> mMovieList = new Vector<MovieListItem>();
}
