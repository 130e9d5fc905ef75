/*
 * Decodes an Ogg Vorbis byte stream into interleaved 16-bit signed little-endian PCM and exposes
 * it as an audio stream of unknown length. The inner Decoder reads raw bytes in 4096-byte chunks
 * into the sync state and extracts pages from it. It feeds those pages to the stream state and
 * takes packets out. The first three packets set up the decoder, and every later packet is
 * synthesized into samples. The samples are converted to bytes and buffered in pcm, which read
 * drains before decoding more.
 */
package javazoom.spi.vorbis.sampled.convert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

public class DecodedVorbisAudioInputStream extends AudioInputStream
{
	public DecodedVorbisAudioInputStream(AudioFormat outputFormat, AudioInputStream bitStream)
	{
		// A length of -1 leaves the frame count unspecified.
		super(new Decoder(bitStream), outputFormat, -1);
	}

	private static class Decoder extends InputStream
	{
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
		 * Counts the packets taken out so far; the first three are headers.
		 */
		private int packets;
		/**
		 * Counts the frames emitted per channel, so they can be checked against the end-of-stream
		 * granule position.
		 */
		private long done;
		/**
		 * Starts out empty so that the first read decodes.
		 */
		private ByteArrayInputStream pcm = new ByteArrayInputStream(new byte[0]);

		Decoder(InputStream in)
		{
			this.in = in;
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			// Masking keeps a byte of 0xff distinct from the -1 end marker.
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) throws IOException
		{
			// Header packets, and blocks that yield no samples, leave pcm empty, so decoding keeps
			// going.
			while (pcm.available() == 0)
			{
				while (stream.packetout(packet) != 1)
				{
					while (sync.pageout(page) != 1)
					{
						int index = sync.buffer(4096);
						int n = in.read(sync.data, index, 4096);
						if (n < 0)
						{
							return -1;
						}
						sync.wrote(n);
					}
					// The stream state takes the serial number of a page seen before any packet
					// was taken out.
					if (packets == 0)
					{
						stream.init(page.serialno());
					}
					stream.pagein(page);
				}
				// The identification, comment and setup headers must all arrive before the DSP can
				// be initialised from info.
				if (packets++ < 3)
				{
					if (info.synthesis_headerin(comment, packet) < 0)
					{
						throw new IOException("Stream is not Ogg Vorbis");
					}
					if (packets == 3)
					{
						dsp.synthesis_init(info);
					}
					continue;
				}
				if (block.synthesis(packet) == 0)
				{
					dsp.synthesis_blockin(block);
				}
				float[][][] samples = new float[1][][];
				int[] index = new int[info.channels];
				// Trims the end padding.
				int count = (int) Math.min(dsp.synthesis_pcmout(samples, index), packet.e_o_s != 0 ? packet.granulepos - done : Integer.MAX_VALUE);
				// With 700 frames ready, granulepos 8000 and done 7500, count is 500. Each frame
				// takes two bytes per channel.
				byte[] bytes = new byte[2 * info.channels * count];
				for (int at = 0; at < bytes.length; at += 2)
				{
					// Byte offset at holds sample at/2, and channels alternate; in stereo, at=6 is
					// sample 3, which is channel 1, frame 1.
					int channel = at / 2 % info.channels;
					// Scaling is clamped so that values past ±1.0 do not wrap around.
					int value = Math.max(-32768, Math.min(32767, (int) (samples[0][channel][index[channel] + at / 2 / info.channels] * 32767)));
					bytes[at] = (byte) value;
					bytes[at + 1] = (byte) (value >> 8);
				}
				// Marks only count frames as consumed.
				dsp.synthesis_read(count);
				done += count;
				pcm = new ByteArrayInputStream(bytes);
			}
			// This may return fewer than len bytes.
			return pcm.read(b, off, len);
		}

		public void close() throws IOException
		{
			in.close();
		}
	}
}
