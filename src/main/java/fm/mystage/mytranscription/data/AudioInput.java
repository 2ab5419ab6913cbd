/*
 * Pairs loaded audio data with the kind of source it came from; both fields are null until set.
 */
package fm.mystage.mytranscription.data;

import fm.mystage.mytranscription.data.audio.AudioData;

public class AudioInput {
    private AudioData audioData;
    private AudioInputType audioInputType;

    public AudioData getAudioData() {
        return audioData;
    }

    public AudioInputType getAudioInputType() {
        return audioInputType;
    }

    public void setAudioData(AudioData audioData) {
        this.audioData = audioData;
    }

    public void setAudioInputType(AudioInputType audioInputType) {
        this.audioInputType = audioInputType;
    }

    /**
     * Private, so code outside this class can name no constant and can only pass null to
     * setAudioInputType.
     */
    private enum AudioInputType {
        WAV_FILE
    }
}
