/*
 * Tests the Vorbis conversion provider both through AudioSystem and directly. The provider must
 * offer 16-bit signed PCM for Vorbis input and decode a bundled stereo tone correctly. It must
 * also refuse other encodings, sample sizes, byte orders and non-Vorbis sources. Each call to
 * ogg() opens a fresh stream from the resource.
 */
package javazoom.spi.vorbis.sampled.convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.spi.vorbis.sampled.file.VorbisEncoding;

import org.junit.Test;

public class VorbisFormatConversionProviderTest
{
	/**
	 * Vorbis at 8000 Hz in stereo, with the sample size, frame size and frame rate unspecified.
	 */
	private static final AudioFormat OGG = new AudioFormat(VorbisEncoding.VORBISENC, 8000, -1, 2, -1, -1, false);
	private static final AudioFormat PCM = new AudioFormat(8000, 16, 2, true, false);

	private AudioInputStream ogg()
	{
		return new AudioInputStream(getClass().getResourceAsStream("/500Hz-left-1000Hz-right.ogg"), OGG, -1);
	}

	@Test
	public void offersPcm()
	{
		assertTrue(PCM.matches(AudioSystem.getTargetFormats(Encoding.PCM_SIGNED, OGG)[0]));
	}

	@Test
	public void decodesTheTone() throws Exception
	{
		byte[] pcm = AudioSystem.getAudioInputStream(Encoding.PCM_SIGNED, ogg()).readAllBytes();
		assertArrayEquals(pcm, AudioSystem.getAudioInputStream(PCM, ogg()).readAllBytes());
		// 16000 bytes is 4000 frames of 4 bytes, which is half a second at 8000 Hz.
		assertEquals(16000, pcm.length);
		int[] crossings = new int[2];
		for (int at = 4; at < pcm.length; at += 2)
		{
			// The high byte of each sample is compared with the high byte 4 bytes earlier, which
			// is the same channel one frame back. A change of sign counts as a zero crossing.
			crossings[at / 2 % 2] += (pcm[at + 1] < 0) != (pcm[at - 3] < 0) ? 1 : 0;
		}
		// A 500 Hz tone crosses zero 1000 times a second, which gives 500 crossings in half a
		// second; the tolerance is 5.
		assertEquals(500, crossings[0], 5);
		assertEquals(1000, crossings[1], 5);
	}

	@Test
	public void refuses()
	{
		VorbisFormatConversionProvider provider = new VorbisFormatConversionProvider();
		assertEquals(0, provider.getTargetEncodings(PCM).length);
		assertEquals(0, provider.getTargetFormats(Encoding.ULAW, OGG).length);
		// The targets refused are the Vorbis format itself, 8-bit PCM and big-endian PCM.
		for (AudioFormat target : new AudioFormat[] { OGG, new AudioFormat(8000, 8, 2, true, false), new AudioFormat(8000, 16, 2, true, true) })
		{
			assertThrows(IllegalArgumentException.class, () -> provider.getAudioInputStream(target, ogg()));
		}
		assertThrows(IllegalArgumentException.class, () -> provider.getAudioInputStream(Encoding.ULAW, ogg()));
		// The source is labelled as PCM, so it is not accepted as Vorbis input.
		assertThrows(IllegalArgumentException.class, () -> provider.getAudioInputStream(Encoding.PCM_SIGNED, new AudioInputStream(ogg(), PCM, -1)));
	}
}
