/*
 * Tests subtitle parsing by writing text to temporary files in a chosen charset and passing the
 * path to the SRT and SMI converters, which return elements with times in seconds and text whose
 * line breaks become newlines. The type reader is checked to decide the format from content, not
 * from the extension. Every test makes its own files through file(), inside the rule's folder.
 */
package net.zaltatia.libsubtitle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.zaltatia.libsubtitle.smitotext.SmiToText;
import net.zaltatia.libsubtitle.srttotext.SrtToText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Encodes text with the given charset, writes it to a new file in the temporary folder and
	 * returns the path; names need only be unique within one test.
	 */
	String file(String name, String text, String charset) throws Exception {
		File f = dir.newFile(name);
		Files.write(f.toPath(), text.getBytes(charset));
		return f.getPath();
	}

	@Test
	public void srtGivesTimesAndMultiLineTextAndStopsAtABadCue() throws Exception {
		List<SubtitleElement> l = SrtToText.getConvertedList(file("a.srt",
				"1\n01:01:02,500 --> 01:01:04,050\nA\nB\n\n2\nbad timing\nC\n\n3\n00:00:09,000 --> 00:00:10,000\nD\n\n", "UTF-8"));
		// The second cue's bad timing line ends parsing, so the valid third cue is dropped as
		// well.
		assertEquals(1, l.size());
		// 01:01:02,500 gives 3600 + 60 + 2 + 0.5 = 3662.5 seconds.
		assertEquals(3662.5f, l.get(0).mStartTime, 0.001);
		assertEquals(3664.05f, l.get(0).mEndTime, 0.001);
		assertEquals("A\nB", l.get(0).mText);
	}

	@Test
	public void srtSkipsExtraBlankLinesAndKeepsALastCueWithoutABlankLine() throws Exception {
		List<SubtitleElement> l = SrtToText.getConvertedList(file("a.srt",
				"1\n00:00:01,000 --> 00:00:02,000\nA\n\n\n2\n00:00:03,000 --> 00:00:04,000\nB\nC", "UTF-8"));
		assertEquals(2, l.size());
		assertEquals(3f, l.get(1).mStartTime, 0.001);
		assertEquals("B\nC", l.get(1).mText);
	}

	@Test
	public void smiGivesStartTimesAndLineBreaksInTheGivenCharset() throws Exception {
		// The same charset is used to write and to parse, so the Korean text round-trips.
		List<SubtitleElement> l = SmiToText.getConvertedList(file("a.smi",
				"<SAMI><BODY>intro<SYNC Start=1000><P Class=KRCC>안녕<br>하세요</font>\n"
						+ "<SYNC Start=2500><P Class=KRCC>&nbsp;\n<SYNC Start=3000><P>x</BODY></SAMI>", "EUC-KR"), "EUC-KR");
		// The SYNC at 3000 yields no element, leaving two.
		assertEquals(2, l.size());
		assertEquals(1.0f, l.get(0).mStartTime, 0);
		assertEquals("안녕\n하세요", l.get(0).mText);
		assertEquals(2.5f, l.get(1).mStartTime, 0);
		// A cue holding only &nbsp; gives empty text.
		assertEquals("", l.get(1).mText);
	}

	@Test
	public void smiLeavesOutTagsWithoutAttributes() throws Exception {
		List<SubtitleElement> l = SmiToText.getConvertedList(file("b.smi",
				"<SAMI><BODY><SYNC Start=1000><P><b>Bold</b><br><i>italic</i></P>\n<SYNC Start=2000></BODY></SAMI>", "UTF-8"), "UTF-8");
		assertEquals("Bold\nitalic", l.get(0).mText);
	}

	@Test
	public void typeIsReadFromTheContent() throws Exception {
		assertEquals("smi", SubtitleTypeReader.ReadType(file("a.smi", "<sami><body><SYNC Start=1>", "UTF-8")));
		// The .smi name is ignored; SRT content reads as srt.
		assertEquals("srt", SubtitleTypeReader.ReadType(file("b.smi", "1\n00:00:01,000 --> 00:00:02,000\nA\n", "UTF-8")));
		assertEquals("none", SubtitleTypeReader.ReadType(file("c.srt", "plain text", "UTF-8")));
		// A missing file gives "none" rather than an exception.
		assertEquals("none", SubtitleTypeReader.ReadType(dir.getRoot().getPath() + "/missing.smi"));
	}
}
