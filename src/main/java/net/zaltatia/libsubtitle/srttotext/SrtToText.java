/*
 * Reads an SRT subtitle file line by line into a list of SubtitleElement cues with start time, end
 * time and text. A counter steps through each cue's number line, timing line and text lines, and a
 * blank line after the text stores the cue and resets the counter. Any failure ends reading and
 * returns the cues stored so far.
 */
package net.zaltatia.libsubtitle.srttotext;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.zaltatia.libsubtitle.SubtitleElement;

public class SrtToText {

    public static ArrayList<SubtitleElement> getConvertedList(String path) {
        ArrayList<SubtitleElement> list = new ArrayList<SubtitleElement>();

        try {

            FileReader fr = new FileReader(path);
            BufferedReader br = new BufferedReader(fr);
            String textLine;
            // 0 means the cue number, 1 the timing line and 2 the text; the loop adds one after
            // each line, so a decrement keeps the same state.
            int tagCount = 0;
            Date st = new Date();
            Date en = new Date();
            int stMils = 0;
            int enMils = 0;
            String totalL = "";
            
            SimpleDateFormat formatter = new SimpleDateFormat ("H:m:s,S");
            for (;; tagCount++) {

                textLine = br.readLine();
                if (textLine == null) {
                    // A last cue without a blank line after it ends with the file.
                    if (tagCount != 2 || totalL.length() == 0)
                        break;
                    textLine = "";
                }
                
                if (tagCount == 0) { // number
                    // Extra blank lines between cues are skipped.
                    if (textLine.trim().length() == 0)
                        tagCount--;
                    continue;
                }
                
                if (tagCount == 1) {
                    textLine = textLine.trim();
                    // Example: "00:01:02,500 --> 00:01:05,000" gives a start of "00:01:02,500" and
                    // an end read from index 16 on. Date getters give no milliseconds, so the last
                    // three characters of each are parsed as milliseconds.
                    String sub = textLine.substring(0, 12);
                    st = formatter.parse(sub);
                    String substring = sub.substring(sub.length() - 3, sub.length());
                    stMils = Integer.parseInt(substring);
                    sub = textLine.substring(16, textLine.length());
                    en = formatter.parse(sub);
                    substring = sub.substring(sub.length() - 3, sub.length());
                    enMils = Integer.parseInt(substring);
                    continue;
                }

                if (tagCount == 2) {
                    if (textLine.length()==0) {
                        // add Element
                        SubtitleElement ele = new SubtitleElement();
                        // Example: 0*3600 + 1*60 + 2 + 500*0.001 gives 62.5 seconds.
                        ele.mStartTime = st.getHours() * 3600 + st.getMinutes() * 60 + st.getSeconds() + stMils * 0.001f;
                        ele.mEndTime = en.getHours() * 3600 + en.getMinutes() * 60 + en.getSeconds() + enMils * 0.001f;
                        ele.mText = totalL;
                        list.add(ele);
                        totalL = "";
                        // The loop's increment brings this back to 0 for the next cue number.
                        tagCount = -1;
                    } else {
                        // This stays in the text state, and the lines of one cue are joined with
                        // newlines.
                        tagCount--;
                        if (totalL.length()==0) {
                            totalL = textLine;
                        } else {
                            totalL += "\n" + textLine;
                        }
                    }
                } else {
                    continue;
                }
            }
            br.close();
        } catch (Exception ex) {
            Log.e("IMPlayer", ex.toString());
        }
        return list;
    }
}
