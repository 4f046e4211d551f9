/*
 * Names audio container and codec codes and writes a WAVE header over the start of an audio file
 * already on disk. setWaveFileHeader derives the data and RIFF sizes from the file length and
 * passes them with the format values to generateHeader. It then overwrites the first 44 bytes, or
 * 58 for A-law, in place, so the file must already begin with that many reserved bytes before the
 * audio. generateHeader lays out the RIFF, fmt, optional fact and data chunks, with every
 * multi-byte field little-endian.
 */
package com.tg.appcommon.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AlarmUtil {
    /**
     * Codec ids. ALAW and G711A share 2 and ADPCM and ADPCM_IMA share 53, so a switch can list
     * only one of each pair.
     */
    public final static int TCMEDIA_INVALID					=0;		//!< unknow format
    public final static int TCMEDIA_VIDEO_MPEG				=11;
    public final static int TCMEDIA_VIDEO_MJPEG			=12;

    public final static int TCMEDIA_AUDIO_PCM			=52;        //!< pcm
    public final static int TCMEDIA_AUDIO_ADPCM_IMA 	=53;        //!< ima adpcm
    public final static int TCMEDIA_AUDIO_ADPCM 		=TCMEDIA_AUDIO_ADPCM_IMA;
    public final static int TCMEDIA_AUDIO_ADPCM_DVI4 	=54;	//!< DVI4 adpcm
    public final static int TCMEDIA_AUDIO_G726_16    	=55;		//!< G726 16bit
    public final static int TCMEDIA_AUDIO_G726_24    	=56;       	//!< G726 24bit
    public final static int TCMEDIA_AUDIO_G726_32    	=57;       	//!< G726 32bit
    public final static int TCMEDIA_AUDIO_G726_40    	=58;		//!< G726 40bit
    public final static int TCMEDIA_AUDIO_AAC			=59; 		//!< AAC
    public final static int TCMEDIA_AUDIO_MP3			=60; 		//!< MP3
    public final static int TCMEDIA_AUDIO_AMR			=61;    	//!< AMR
    public final static int TCMEDIA_VIDEO_H264			=1;			//!< H264
    public final static int TCMEDIA_VIDEO_H265			=13;		//!< H265

    public final static int TCMEDIA_AUDIO_ALAW			=2;         //!< G711a
    public final static int TCMEDIA_AUDIO_ULAW 			=51;        //!< G711u
    public final static int TCMEDIA_AUDIO_G711A = TCMEDIA_AUDIO_ALAW;
    public final static int TCMEDIA_AUDIO_G711U = TCMEDIA_AUDIO_ULAW;


    /**
     * These container codes 0 to 3 overlap codec ids such as ALAW 2, so a container code must not
     * be passed to getAudioCodecs or a codec id to getFileFormat.
     */
    public final static int AUDIO_FORMAT_WAV = 0;
    public final static int AUDIO_FORMAT_AMR = 1;
    public final static int AUDIO_FORMAT_MP3 = 2;
    public final static int AUDIO_FORMAT_M4A = 3;

    /**
     * Any code outside 0 to 3 leaves sFormat empty and returns it.
     */
    public static String getFileFormat(int nFormat){
        String sFormat = "";

        switch (nFormat){
            case AUDIO_FORMAT_WAV:
                sFormat = "wav";
                break;
            case AUDIO_FORMAT_AMR:
                sFormat = "amr";
                break;
            case AUDIO_FORMAT_MP3:
                sFormat = "mp3";
                break;
            case AUDIO_FORMAT_M4A:
                sFormat = "m4a";
                break;
        }
        return sFormat;
    }

    /**
     * Only PCM, ALAW, AAC, AMR and MP3 are named. ALAW reports as g711, and ULAW or any other id
     * returns an empty string.
     */
    public static String getAudioCodecs(int nCodecs){
        String sCodecs = "";
        switch(nCodecs){
            case TCMEDIA_AUDIO_PCM:
                sCodecs = "pcm";
                break;
            case TCMEDIA_AUDIO_ALAW:
                sCodecs = "g711";
                break;
            case TCMEDIA_AUDIO_AAC:
                sCodecs = "aac";
                break;
            case TCMEDIA_AUDIO_AMR:
                sCodecs = "amr";
                break;
            case TCMEDIA_AUDIO_MP3:
                sCodecs = "mp3";
                break;
        }

        return sCodecs;
    }

    // mBitsPerSample 位宽
    public static void setWaveFileHeader(File file,int mBitsPerSample, int audioCodecs, int mSamplePerSecs, int mChannels ) {


        // For a 1044-byte file, totalAudioLen is 1000 and totalDataLen is 1036; a 1058-byte A-law
        // file gives 1000 and 1050.
        long totalAudioLen = file.length() - (audioCodecs == TCMEDIA_AUDIO_ALAW ? 58 : 44);
        // The RIFF size counts everything after its first 8 bytes: the remaining 36 bytes of a
        // 44-byte header plus the audio.
        long totalDataLen = totalAudioLen + 36;
        int bitsPerSample = mBitsPerSample;
        // For A-law, a width of 16 passed in becomes 8, and that halved value goes into byteRate,
        // block align and the bits-per-sample field.
        if (audioCodecs == TCMEDIA_AUDIO_ALAW) {
            // A-law header carries 14 extra bytes (cbSize + fact chunk)
            bitsPerSample = mBitsPerSample / 2;
            totalDataLen += 14;
        }

        // For 8000 Hz, one channel and 8 bits this gives 8000 bytes per second.
        long byteRate = mSamplePerSecs * mChannels * (bitsPerSample / 8);

        TGLog.d("mBitsPerSample = " + mBitsPerSample + ", audioCodecs = "
                + audioCodecs + ", mSamplePerSecs = " + mSamplePerSecs
                + ", mChannels = " + mChannels);

        RandomAccessFile headerFile;
        try {
            // Mode rw does not truncate the file, so only the header bytes are replaced and the
            // audio after them stays.
            headerFile = new RandomAccessFile(file, "rw");
            headerFile.seek(0);
            byte[] header = generateHeader(totalAudioLen, totalDataLen,
                    mSamplePerSecs, mChannels, byteRate, bitsPerSample,
                    audioCodecs);
            headerFile.write(header);
            headerFile.close();
        } catch (IOException e) {
            ;
        }
    }

    /**
     * 任何一种文件在头部添加相应的头文件才能够确定的表示这种文件的格式。
     * wave是RIFF文件结构，每一部分为一个chunk，其中有RIFF WAVE chunk，
     * FMT Chunk，wave.FACT Chunk，DATA Chunk。
     * 除了这些chunk，还有一些其他的附加信息。那么我们为什么把PCM数据转换成wave文件，
     * 就是加入这些头文件信息成为一个wav文件，使 播放器好识别。
     *
     * @param pcmAudioByteCount
     *            写入data块的音频数据长度
     * @param longSampleRate
     *            采样率,也就是录制时使用的频率
     * @param channels
     *            audioRecord的频道数量
     * @param byteRate
     *            每秒播放数据的规格，单位：字节
     * @return 写入wav文件头的byte数组
     */
    public static byte[] generateHeader(long pcmAudioByteCount,
                                         long totalDataLen, long samplesPerSecond, int channels,
                                         long byteRate, int mBitsPerSample, int audioCodecs) {
        // The standard header is 44 bytes; A-law adds a 2-byte cbSize and a 12-byte fact chunk,
        // for 58.
        byte[] header = new byte[44];
        boolean bALaw = false;

        if(audioCodecs == TCMEDIA_AUDIO_ALAW) {
            header = new byte[58];
            bALaw = true;
        }

        header[0] = 'R'; // RIFF
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Little-endian, low byte first: 1036 (0x40C) is written as 0x0C, 0x04, 0, 0.
        header[4] = (byte) (totalDataLen & 0xff);// 数据大小
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W';// WAVE
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // FMT Chunk
        header[12] = 'f'; // 'fmt '
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' '; // 过渡字节
        // 数据大小
        header[16] = 16;
        // An fmt size of 18 covers the 16 standard bytes plus cbSize.
        if(bALaw) header[16] = 18;
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        // 编码方式 1为PCM编码格式，6为A-law
        header[20] = 1;
        if(bALaw) header[20] = 6;
        header[21] = 0;
        // 通道数
        header[22] = (byte) channels;
        header[23] = 0;
        // 采样率，每个通道的播放速度
        header[24] = (byte) (samplesPerSecond & 0xff);
        header[25] = (byte) ((samplesPerSecond >> 8) & 0xff);
        header[26] = (byte) ((samplesPerSecond >> 16) & 0xff);
        header[27] = (byte) ((samplesPerSecond >> 24) & 0xff);
        // 音频数据传送速率,采样率*通道数*采样深度/8
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // 确定系统一次要处理多少个这样字节的数据，确定缓冲区，采样位数/8*通道数
        header[32] = (byte) (mBitsPerSample / 8 * channels);
        header[33] = 0;
        // 每个样本的数据位数
        header[34] = (byte) mBitsPerSample;
        header[35] = 0;

        if(bALaw) {
            header[36] = 0; // cbSize
            header[37] = 0;
            // Data Chunk: fact block
            header[38] = 'f';
            header[39] = 'a';
            header[40] = 'c';
            header[41] = 't';
            header[42] = 4;
            header[43] = 0;
            header[44] = 0;
            header[45] = 0;
            // The fact chunk holds the sample count per channel, counting one byte per sample:
            // 1000 data bytes over 2 channels gives 500.
            int numSamples = (int) (pcmAudioByteCount / channels);
            header[46] = (byte) (numSamples & 0xff);
            header[47] = (byte) ((numSamples >> 8) & 0xff);
            header[48] = (byte) ((numSamples >> 16) & 0xff);
            header[49] = (byte) ((numSamples >> 24) & 0xff);
        }

        // The data chunk follows fmt at 36, or the fact chunk at 50; its 8 bytes end exactly at 44
        // or 58, filling the array.
        int dataChunkIndex = 36;
        if(bALaw) dataChunkIndex = 50;

        // Data Chunk
        header[dataChunkIndex++] = 'd';
        header[dataChunkIndex++] = 'a';
        header[dataChunkIndex++] = 't';
        header[dataChunkIndex++] = 'a';
        // 纯数据长度
        header[dataChunkIndex++] = (byte) (pcmAudioByteCount & 0xff);
        header[dataChunkIndex++] = (byte) ((pcmAudioByteCount >> 8) & 0xff);
        header[dataChunkIndex++] = (byte) ((pcmAudioByteCount >> 16) & 0xff);
        header[dataChunkIndex++] = (byte) ((pcmAudioByteCount >> 24) & 0xff);

        return header;
    }
}
