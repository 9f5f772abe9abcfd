/*
 * Turns an Ogg Vorbis byte stream into interleaved 16-bit PCM bytes with JOrbis, in three layers.
 * nextPage feeds raw input through the sync state until a whole page is ready, the stream state
 * splits pages into packets, and the DSP state turns packets into float samples. The constructor
 * reads the first page and the three header packets, so info holds the rate and channel count
 * before any read. Each read drains the decoded buffer and calls decodeMore only once that buffer
 * is empty.
 */
package audio;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes an Ogg Vorbis stream (through JOrbis) into interleaved signed 16-bit little-endian PCM.
 * The headers are read by the constructor, so the rate and channel count are known at once.
 */
public class OggInputStream extends InputStream {
	/**
	 * Bytes asked of the input each time the sync buffer needs more data.
	 */
	private static final int CHUNK = 4096;

	private final InputStream in;
	private final SyncState sync = new SyncState();
	private final StreamState stream = new StreamState();
	private final Page page = new Page();
	private final Packet packet = new Packet();
	private final Info info = new Info();
	private final Comment comment = new Comment();
	private final DspState dsp = new DspState();
	private final Block block = new Block(dsp);

	/**
	 * Filled by synthesis_pcmout: pcm[0][ch] is channel ch's float array, read starting at
	 * pcmIndex[ch].
	 */
	private final float[][][] pcm = new float[1][][];
	private int[] pcmIndex;
	/**
	 * Reused output buffer that is only ever grown; the bytes from decodedPos up to decodedLength
	 * are still unread.
	 */
	private byte[] decoded = new byte[0];
	private int decodedPos = 0, decodedLength = 0;

	public OggInputStream(InputStream in) throws IOException {
		this.in = in;
		sync.init();
		if(!nextPage()) {
			throw new IOException("Not an Ogg stream");
		}
		stream.init(page.serialno());
		info.init();
		comment.init();
		stream.pagein(page);
		// Three header packets: identification, comment, setup.
		for(int headers = 0; headers < 3;) {
			// headers counts accepted packets only; a 0 from packetout means the current page is
			// used up, so another page is fed in.
			int r = stream.packetout(packet);
			if(r == 1) {
				if(info.synthesis_headerin(comment, packet) < 0) {
					throw new IOException("Not a Vorbis stream");
				}
				headers++;
			}else if(r == -1) {
				throw new IOException("Corrupt Vorbis header");
			}else if(nextPage()) {
				stream.pagein(page);
			}else {
				throw new IOException("End of stream in the Vorbis headers");
			}
		}
		dsp.synthesis_init(info);
		block.init(dsp);
		pcmIndex = new int[info.channels];
	}

	/** Reads until the next page is complete; false at the end of the input. */
	private boolean nextPage() throws IOException {
		for(;;) {
			// pageout gives 1 for a whole page and 0 when it needs more bytes; any other result
			// loops to try again.
			int r = sync.pageout(page);
			if(r == 1) {
				return true;
			}
			if(r == 0) {
				int index = sync.buffer(CHUNK);
				int n = in.read(sync.data, index, CHUNK);
				if(n <= 0) {
					return false;
				}
				sync.wrote(n);
			}
		}
	}

	/** Decodes until some PCM is ready; false at the end of the stream. */
	private boolean decodeMore() throws IOException {
		for(;;) {
			int samples = dsp.synthesis_pcmout(pcm, pcmIndex);
			if(samples > 0) {
				int channels = info.channels;
				// Two bytes per sample per channel, so 1024 stereo samples need 4096 bytes.
				int length = samples * channels * 2;
				if(decoded.length < length) {
					decoded = new byte[length];
				}
				for(int ch = 0; ch < channels; ch++) {
					float[] src = pcm[0][ch];
					for(int i = 0; i < samples; i++) {
						// Scales to 16 bits and clamps: 1.2 gives 39320, which is cut to 32767.
						int v = (int) (src[pcmIndex[ch] + i] * 32767);
						v = Math.max(-32768, Math.min(32767, v));
						// Interleaves the channels: in stereo, sample 3 of channel 1 lands at
						// (3*2+1)*2 = 14, low byte first.
						int at = (i * channels + ch) * 2;
						decoded[at] = (byte) v;
						decoded[at + 1] = (byte) (v >> 8);
					}
				}
				// Marks these samples as consumed, so the next pcmout returns new ones instead of
				// the same batch.
				dsp.synthesis_read(samples);
				decodedPos = 0;
				decodedLength = length;
				return true;
			}
			// A packet that block synthesis rejects is skipped, and a -1 from packetout just loops
			// again.
			int r = stream.packetout(packet);
			if(r == 1) {
				if(block.synthesis(packet) == 0) {
					dsp.synthesis_blockin(block);
				}
			}else if(r == 0) {
				if(!nextPage()) {
					return false;
				}
				stream.pagein(page);
			}
		}
	}

	/** 2 for stereo, 1 for mono. */
	public int getFormat() {
		return info.channels;
	}

	public int getRate() {
		return info.rate;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(decodedPos >= decodedLength && !decodeMore()) {
			return -1;
		}
		// Returns at most what is left of one decoded batch, so getting fewer than len bytes is
		// normal before the end.
		int n = Math.min(len, decodedLength - decodedPos);
		System.arraycopy(decoded, decodedPos, b, off, n);
		decodedPos += n;
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
