/*
 * Declares a named audio encoding, with a shared VORBISENC constant for Vorbis data.
 */
package javazoom.spi.vorbis.sampled.file;

import javax.sound.sampled.AudioFormat;

public class VorbisEncoding extends AudioFormat.Encoding
{
	public static final VorbisEncoding VORBISENC = new VorbisEncoding("VORBISENC");

	public VorbisEncoding(String name)
	{
		super(name);
	}
}
