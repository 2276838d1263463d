/*
 * Converts an SMI subtitle file into SubtitleElement cues by walking the nodes of an htmlparser
 * Lexer over the file, decoded with the given charset. Each SYNC Start tag opens a cue, and the
 * text and br nodes after it fill that cue. If no cue is stored, the longest node text seen is
 * lexed again as a string.
 */
package net.zaltatia.libsubtitle.smitotext;

import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;

import net.zaltatia.libsubtitle.SubtitleElement;

import org.htmlparser.Node;
import org.htmlparser.Text;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;

public class SmiToText{
	
  /**
   * @param filepath get file the SMI
   */
  public static ArrayList<SubtitleElement> getConvertedList(String filepath, String lang){
    // A cue is added to the list only when the next Sync tag arrives, and mEndTime is never set
    // here.
    ArrayList<SubtitleElement> vList = new ArrayList<SubtitleElement>();
    SubtitleElement ele = null;
    // The longest raw node text from the first pass, kept for the retry below.
    String mostLong = "";
    
    try{
    	Lexer lexer = new Lexer(new Page(new FileInputStream(filepath), lang));
    	
		for(;;){
			Node node = lexer.nextNode(false);
			if(node == null) break;
	
			String text = node.getText();
			
			if(mostLong.length() < text.length())
				mostLong = text;
				
			// Tag nodes give their text without angle brackets, so <SYNC Start=1500> becomes
			// "syncstart=1500".
			String tag = text.trim();
			tag = tag.toLowerCase().replace(" ", "");
			
			// Text nodes are the text, and tags without '=' other than "br", which adds a line
			// break, are left out. Text before the first Sync is dropped.
			if(tag.indexOf('=') == -1){
				if(ele != null){
					if(tag.equals("br")){
						ele.mText += "\n";
					} else if(node instanceof Text) {
						text = text.replace("&nbsp;", "");
						text = text.replace("/font", "");
						ele.mText += text.trim();
					}
				}
			}
			
			// Example: "syncstart=1500" has more than 10 characters, and from index 10 on it reads
			// "1500", so the cue starts at 1.5 seconds. A value that Integer.parseInt cannot read
			// throws and ends the pass, keeping the cues already added.
			if(tag.length() > 10 && tag.substring(0, 9).equals("syncstart")){
				String time = tag.substring(10, tag.length());
				int intTime = Integer.parseInt(time);
				
				if(ele != null)
					vList.add(ele);
				
				ele = new SubtitleElement();
				ele.mStartTime = intTime / 1000.0f;
			}
		}    	
		lexer.getPage().close();
    } catch(Exception e){
    	Log.i("IMPlayer", e.toString());
    	e.printStackTrace();
    }


    // Nothing found: retry on the longest node text, which may hold the whole document
    if(vList.size()==0){
        try{
           	// This pass lexes the string directly, so no charset is given.
           	Lexer lexer = new Lexer(new Page(mostLong));
           	ele = null;
        	
    		for(;;){
    			Node node = lexer.nextNode(false);
    			if(node == null) break;
    	
    			String text = node.getText();
    				
    			String tag = text.trim();
    			tag = tag.toLowerCase().replace(" ", "");
    			
    			if(tag.indexOf('=') == -1){
    				if(ele != null){
    					if(tag.equals("br")){
    						ele.mText += "\n";
    					} else if(node instanceof Text) {
    						text = text.replace("&nbsp;", "");
    						text = text.replace("/font", "");
    						ele.mText += text.trim();
    					}
    				}
    			}
    			
    			if(tag.length() > 10 && tag.substring(0, 9).equals("syncstart")){
    				String time = tag.substring(10, tag.length());
    				int intTime = Integer.parseInt(time);
    				
    				if(ele != null)
    					vList.add(ele);
    				
    				ele = new SubtitleElement();
    				ele.mStartTime = intTime / 1000.0f;
    			}
    		}    	
        } catch(Exception e){
        	Log.i("IMPlayer", e.toString());
        	e.printStackTrace();
        }

    }

    return vList;

  }  

  
  /**
   * Recursively logs the text of a node and then of each of its descendants, parents before
   * children.
   */
  static void searchAllNode(Node node){
    if(node == null) return;

    String text = node.getText();
    Log.i("IMPlayer", text);
      
    for(Node child = node.getFirstChild();
        child != null;
        child = child.getNextSibling())
      searchAllNode(child);
  }
}
