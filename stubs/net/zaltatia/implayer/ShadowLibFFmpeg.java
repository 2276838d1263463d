package net.zaltatia.implayer;

import static org.bytedeco.ffmpeg.global.avcodec.avcodec_get_name;
import static org.bytedeco.ffmpeg.global.avformat.avformat_close_input;
import static org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info;
import static org.bytedeco.ffmpeg.global.avformat.avformat_open_input;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;

import android.graphics.Bitmap;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.javacpp.PointerPointer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for LibFFmpeg's native libraries (dl, jnigraphics, jniaudio, ffmpeg, ffmpegwrapper),
 * which exist only on Android: a Robolectric shadow, named in robolectric.properties. Probing a
 * file is done by FFmpeg itself (org.bytedeco:ffmpeg); playback is a clock that advances with time
 * times the play rate; the renderer and the audio output are plain stand-ins that draw and play
 * nothing. State is static, like the native library's globals.
 */
@Implements(LibFFmpeg.class)
public class ShadowLibFFmpeg {

	/** What FFmpeg reports of a file. */
	static class Probe {
		String format;
		long lengthMs;
		String videoCodec = "";
		int width;
		int height;
		double fps = 25;
		String audioCodec = "";
		int sampleRate;
		int channels;
	}

	static Probe sOpen;
	static float sPosition;
	static long sStartedAt;
	static boolean sPlaying;
	static float sRate = 1;

	/** Returns null when FFmpeg cannot open or read the file. */
	static Probe probe(String path) {
		AVFormatContext ctx = new AVFormatContext(null);
		if (avformat_open_input(ctx, path, null, (AVDictionary) null) < 0)
			return null;
		try {
			if (avformat_find_stream_info(ctx, (PointerPointer) null) < 0)
				return null;
			Probe p = new Probe();
			p.format = ctx.iformat().name().getString();
			p.lengthMs = Math.max(0, ctx.duration() / 1000);
			for (int i = 0; i < ctx.nb_streams(); i++) {
				AVCodecParameters par = ctx.streams(i).codecpar();
				if (par.codec_type() == AVMEDIA_TYPE_VIDEO && p.videoCodec.isEmpty()) {
					p.videoCodec = avcodec_get_name(par.codec_id()).getString();
					p.width = par.width();
					p.height = par.height();
					if (ctx.streams(i).avg_frame_rate().num() > 0)
						p.fps = (double) ctx.streams(i).avg_frame_rate().num() / ctx.streams(i).avg_frame_rate().den();
				} else if (par.codec_type() == AVMEDIA_TYPE_AUDIO && p.audioCodec.isEmpty()) {
					p.audioCodec = avcodec_get_name(par.codec_id()).getString();
					p.sampleRate = par.sample_rate();
					p.channels = par.ch_layout().nb_channels();
				}
			}
			return p;
		} finally {
			avformat_close_input(ctx);
		}
	}

	@Implementation
	protected String getMovieInfo2(String filename) {
		Probe p = probe(filename);
		return p == null ? "" : p.lengthMs + "," + p.width + "," + p.height;
	}

	@Implementation
	protected String getMovieInfo(String filename) {
		Probe p = probe(filename);
		if (p == null)
			return "";
		long s = p.lengthMs / 1000;
		StringBuilder b = new StringBuilder();
		b.append(String.format("Format: %s\nLength: %02d:%02d:%02d\n", p.format, s / 3600, s / 60 % 60, s % 60));
		if (!p.videoCodec.isEmpty())
			b.append(String.format("Video: %s %dx%d %.2f fps\n", p.videoCodec, p.width, p.height, p.fps));
		if (!p.audioCodec.isEmpty())
			b.append(String.format("Audio: %s %d Hz %d channels\n", p.audioCodec, p.sampleRate, p.channels));
		return b.toString().trim();
	}

	@Implementation
	protected int openFile(String filename, float startposition) {
		Probe p = probe(filename);
		// A file without a video stream can't be played either.
		if (p == null || p.width == 0)
			return -1;
		sOpen = p;
		return hold(startposition, false, 1);
	}

	@Implementation
	protected int getVideoWidth() {
		return sOpen == null ? 0 : sOpen.width;
	}

	@Implementation
	protected int getVideoHeight() {
		return sOpen == null ? 0 : sOpen.height;
	}

	@Implementation
	protected float getMediaTotalLength() {
		return sOpen == null ? 0 : sOpen.lengthMs / 1000.f;
	}

	/** The position in seconds; -1 when no file is open. */
	static synchronized float now() {
		if (sOpen == null)
			return -1;
		float t = sPosition;
		if (sPlaying)
			t += (System.nanoTime() - sStartedAt) / 1e9f * sRate;
		return Math.min(t, sOpen.lengthMs / 1000.f);
	}

	/** Restarts the clock from now at the given position, state and rate. */
	static synchronized int hold(float position, boolean playing, float rate) {
		if (sOpen == null)
			return -1;
		sPosition = Math.min(Math.max(position, 0), sOpen.lengthMs / 1000.f);
		sStartedAt = System.nanoTime();
		sPlaying = playing;
		sRate = rate;
		return 0;
	}

	@Implementation
	protected float getMediaTime() {
		return now();
	}

	@Implementation
	protected int startMedia() {
		return hold(now(), true, sRate);
	}

	@Implementation
	protected int pauseMedia() {
		return hold(now(), false, sRate);
	}

	@Implementation
	protected int resumeMedia() {
		return hold(now(), true, sRate);
	}

	@Implementation
	protected int stopMedia() {
		return hold(now(), false, sRate);
	}

	@Implementation
	protected int seekMedia(float seektime) {
		return hold(seektime, sPlaying, sRate);
	}

	@Implementation
	protected int setPlayRate(float rate) {
		return hold(now(), sPlaying, rate);
	}

	@Implementation
	protected int mediaFinished() {
		return sOpen != null && now() >= sOpen.lengthMs / 1000.f ? 1 : 0;
	}

	@Implementation
	protected int initVideoOutput(int width, int height) {
		return 0;
	}

	/** Waits one frame interval and leaves the bitmap as it is. */
	@Implementation
	protected int renderFrame(Bitmap videoView) {
		try {
			Thread.sleep((long) (1000 / (sOpen == null ? 25 : sOpen.fps)));
		} catch (InterruptedException e) {
			return -1;
		}
		return 0;
	}

	@Implementation
	protected int releaseVideoOutput() {
		return 0;
	}

	/** The CPU features that this machine reports in /proc/cpuinfo. */
	@Implementation
	protected String getCpuFectures() {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
				if (line.startsWith("flags") || line.startsWith("Features"))
					return line.substring(line.indexOf(':') + 1).trim();
			}
		} catch (Exception e) {
		}
		return "";
	}
}
