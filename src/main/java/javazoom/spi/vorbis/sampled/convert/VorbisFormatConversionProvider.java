/*
 * Java Sound provider that converts Vorbis-encoded audio streams into signed 16-bit little-endian
 * PCM. The query methods report VORBISENC as the single source encoding and PCM_SIGNED as the
 * single target. The two stream methods check the requested target, build the PCM format from the
 * source's sample rate and channels, and wrap the source in a DecodedVorbisAudioInputStream.
 */
package javazoom.spi.vorbis.sampled.convert;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.spi.FormatConversionProvider;

import javazoom.spi.vorbis.sampled.file.VorbisEncoding;

public class VorbisFormatConversionProvider extends FormatConversionProvider
{

	public Encoding[] getSourceEncodings()
	{
		return new Encoding[] { VorbisEncoding.VORBISENC };
	}

	public Encoding[] getTargetEncodings()
	{
		return new Encoding[] { Encoding.PCM_SIGNED };
	}
	
    public Encoding[] getTargetEncodings(AudioFormat sourceFormat) {
        if (sourceFormat.getEncoding().equals(VorbisEncoding.VORBISENC)) {
            return getTargetEncodings();
        } else {
            return new Encoding[0];
        }
    }

    public AudioFormat[] getTargetFormats(Encoding targetEncoding, AudioFormat sourceFormat)
    {
    	// An empty array means the pair is not convertible; otherwise exactly one PCM format is
    	// offered.
    	if ((sourceFormat.getEncoding().equals(VorbisEncoding.VORBISENC))
        	&& (targetEncoding.equals(Encoding.PCM_SIGNED))) {
            return new AudioFormat[] { decodedFormat(sourceFormat) };
    	} else {
            return new AudioFormat[0];
    	}
    }

    /**
     * The decoded frame holds 2 bytes per channel, so stereo gives 4-byte frames, and the frame
     * rate equals the sample rate. The encoding check also makes both stream methods reject
     * non-Vorbis sources.
     */
    private AudioFormat decodedFormat(AudioFormat encodedFormat)
    {
        if (!encodedFormat.getEncoding().equals(VorbisEncoding.VORBISENC)) {
	        throw new IllegalArgumentException("Format is not in VORBISENC encoding");
	    }
        return  new AudioFormat(Encoding.PCM_SIGNED,
                                 encodedFormat.getSampleRate(),
     		                     16,
	                             encodedFormat.getChannels(),
	                             2 * encodedFormat.getChannels(),
	                             encodedFormat.getSampleRate(),
	                             false);
    }

    public AudioInputStream getAudioInputStream(Encoding targetEncoding, AudioInputStream sourceStream) {
        if (!targetEncoding.equals(Encoding.PCM_SIGNED)) {
            throw new IllegalArgumentException("Target encoding is not PCM_SIGNED");
        }
        return new DecodedVorbisAudioInputStream(decodedFormat(sourceStream.getFormat()), sourceStream);
    }

    /**
     * Only the encoding, sample size and byte order of targetFormat are checked. The returned
     * stream's format comes from the source, not from targetFormat's rate or channels.
     */
    public AudioInputStream getAudioInputStream(AudioFormat targetFormat, AudioInputStream sourceStream)
    {
    	if (!targetFormat.getEncoding().equals(Encoding.PCM_SIGNED)) {
    	     throw new IllegalArgumentException("Target audio format is not in PCM_SIGNED encoding");
    	}
    	if (targetFormat.getSampleSizeInBits() != 16) {
    		throw new IllegalArgumentException("Target audio format is not in 16 bit");
    	}
    	if (targetFormat.isBigEndian()) {
    		throw new IllegalArgumentException("Target audio format is not little-endian");    		
    	}
    	return new DecodedVorbisAudioInputStream(decodedFormat(sourceStream.getFormat()), sourceStream);
    }

}
