/*
 * Wraps one AudioAnalyzer that every instance shares and steps through detections one at a time.
 * Callers hand in AudioData, which builds a fresh AudioInput and resets the shared analyzer. Each
 * findNextDetection call then chains from the result before it. A null result ends the pass by
 * clearing analyzing and raising restart. Extreme mode, detection level, stop and the save and
 * load calls go straight to the shared analyzer, so they reach every instance.
 */
package fm.mystage.noterecognition.core;

import android.util.Log;

import fm.mystage.mytranscription.core.AudioAnalyzer;
import fm.mystage.mytranscription.data.AudioInput;
import fm.mystage.mytranscription.data.Detection;
import fm.mystage.mytranscription.data.DetectionLevel;
import fm.mystage.mytranscription.data.audio.AudioData;

public class Analyzer {

	private String saveTargetPath;
	/**
	 * Static and created by the first constructor only, so settings made through one Analyzer are
	 * seen by all of them.
	 */
	private static AudioAnalyzer analyzer = null;
	private AudioInput audioInput = null;
	
	private Detection lastDetection = null;
	private Detection detection = null;
	
	private AudioData audioData = null;
	private Integer analyzeFrom = null;
	private boolean analyzing = false;
	private boolean restart = false;
	private static final String LOG_TAG = "Analyzer";
	
	private boolean detectChords = false;

	public Analyzer() {
		
		if (analyzer == null) {
			analyzer = new AudioAnalyzer();
		}

		
	}
	
	public void detectChords(boolean detectChords){
		this.detectChords = detectChords;
	}
	
	public void detectNoise() {
		
		try {
			analyzer.detectNoise(audioInput);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}
	
	public void disableExtremeMode(){
		analyzer.disableExtremeMode();
	}
	
	
	public void enableExtremeMode(){
		analyzer.enableExtremeMode();
	}
	
	/**
	 * The previous detection becomes lastDetection before analyzing, so the analyzer always gets
	 * the one just returned. The chord flag is pushed on each call because resetAnalyzer turns it
	 * off on the shared analyzer. With no audio input, or when the analyzer throws, the result is
	 * null.
	 */
	public Detection findNextDetection() {
		
		analyzing = true;
		
		if(detection != null){
			lastDetection = detection;
		}
		
		if(audioInput != null){
			try {
				analyzer.detectChords(detectChords);
				detection = analyzer.analyze(null, lastDetection);
				
				if(detection == null && analyzing){
					analyzing = false;
					restart = true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(LOG_TAG, e.getMessage(), e);
				return null;
			}
			
			
			return detection;
		}
		
		return null;
	}

	public AudioData getAudioData(){
		return audioData;
	}
	
	public AudioInput getAudioInput() {
		return this.audioInput;
	}
	
	public DetectionLevel getDetectionLevel(){
		return analyzer.getDetectionLevel();
	}
	
	public boolean isAnalyzing() {
		return analyzing;
	}
	
	public boolean isDetectingChords(){
		return detectChords;
	}
	
	public void loadAnalysis(String fileName) {
		analyzer.loadAnalysis(fileName,saveTargetPath); 
	}
	
	/**
	 * Passes the current input to the shared analyzer, so setAudioInput must come first, as
	 * setAudioData does. Clearing both detections makes the next call start with no previous
	 * detection.
	 */
	public void resetAnalyzer(){
		analyzer.setAudioInput(audioInput);
		analyzer.detectChords(false);
		detection = null;
		lastDetection = null;
		restart = false;
	}
	
	public void restart(boolean restart) {
		this.restart = restart;
	}
	
	public boolean restart(){
		return restart;
	}
	
	public void saveAnalysis(String fileName) {
		analyzer.saveAnalysis(fileName, saveTargetPath);
	}
	
	public void setAnalyzeFrom(int ms){
		// Converts milliseconds to a sample index at 44100 per second, e.g. 1500 ms gives 1.5 *
		// 44100 = 66150.
		analyzeFrom = new Float(((float) ms / 1000 * 44100)).intValue();
	}
	
	public void setAudioData(AudioData audioData){
		this.audioData = audioData;
		AudioInput audioInput = new AudioInput();
		audioInput.setAudioData(audioData);
		setAudioInput(audioInput);
		
		resetAnalyzer();
	}
	
	public void setAudioInput(AudioInput input){
		this.audioInput = input;
	}
	
	public void setDetectionLevel(int detectionLevel){
		analyzer.setDetectionLevel(detectionLevel);
	}

	public void setSaveTargetPath(String saveTargetPath) {
		this.saveTargetPath = saveTargetPath;
	}
	
	public void stop() {
		analyzing = false;
		analyzer.stop();
	}
}
