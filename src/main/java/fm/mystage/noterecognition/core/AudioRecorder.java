/*
 * Records mono 16-bit audio at 44100 Hz into a raw PCM file on a background thread, then turns it
 * into a WAV file with RawToWav. startRecording opens the file and the AudioRecord and reads the
 * first buffer. Each periodic notification after that writes one more buffer while mRecording is
 * set. stopRecording only clears that flag and stores the callback. The next notification releases
 * the device, closes the stream, converts the file and reports through the callback. The Record
 * kind picks the file names, and a loaded WAV replaces the music WAV path.
 */
package fm.mystage.noterecognition.core;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;
import android.widget.Toast;

import fm.mystage.mytranscription.data.audio.AudioData;
import fm.mystage.mytranscription.data.audio.BeadsWAVFile;
import fm.mystage.noterecognition.MainActivity;
import fm.mystage.noterecognition.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.beadsproject.beads.data.audiofile.FileFormatException;
import net.beadsproject.beads.data.audiofile.OperationUnsupportedException;

public class AudioRecorder {
	
	public enum Record{
		NOISE,
		MUSIC
	}
	
	private AudioRecord audioRecord;
	private boolean mRecording = false;
	private boolean recorded = false;
	private short[] audioData;
	/**
	 * Must match the 44100 Hz rate that RawToWav writes into the WAV header.
	 */
	private int FREQUENCY = 44100;
	private int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	private int bufferSize = 1024;
	private OutputStream os = null;
	private boolean conversionFinished = false;
	private MainActivity.ConversionCallback conversionCallback;
	private int framesRecorded = 0;
	private boolean rearMic = false;
	private boolean error = false;
	private BeadsWAVFile wavFile;
	private String dir = "";
	private boolean deleteFiles = true;
	private String loadedFileName = null;
	boolean stop = false;
	
	private Record record;
	
	private static final String FOLDER =  "mystage.fm note recognition";
	private static final String LOG_TAG = "AudioRecorder";

	/**
	 * record and dir are set before clearFiles because it builds the file names from them.
	 */
	public AudioRecorder(Record record, File dir) {
		this.record = record;
		this.dir = dir.getPath();
		clearFiles();
	}
	
	private void clearFiles(){
		
		if(!deleteFiles){
			return;
		}
		
		File file = new File(getWAVFilename());
		if(file.exists()){
			file.delete();
		}
		
		
		file = new File(getRAWFilename());
		if(file.exists()){
			file.delete();
		}
	}
	
	private String getRAWFilename() {
		
		switch (record) {
		case NOISE:
			return dir + File.separator + "noise.pcm";
		case MUSIC:
		default:
			return dir + File.separator + "record.pcm";
		}
	}

	/**
	 * Squares are taken as int, which cannot overflow for shorts (32768² is 1073741824), and are
	 * summed in a double. For {100, -100} the mean square is 10000, giving 100. An empty array
	 * gives NaN.
	 */
	public static double getRootMeanSquared(short[] audioData) {
		double ms = 0;
		for (int i = 0; i < audioData.length; i++) {
			ms += audioData[i] * audioData[i];
		}
		ms /= audioData.length;
		return Math.sqrt(ms);
	}

	/**
	 * Audible means an RMS strictly between 50 and 5600. An RMS of 100 passes, and NaN fails both
	 * tests.
	 */
	public static boolean isAudible(short[] audioData) {
		double ms = getRootMeanSquared(audioData);
		return ms > 50 && 5600 > ms;
	}

	/**
	 * Synchronized, so the first direct read and the notification reads never overlap. Each
	 * successful read adds the full array length to framesRecorded. ByteBuffer's default
	 * big-endian order matches the order RawToWav reads back. Once os is null, samples are still
	 * read but dropped.
	 */
	private synchronized void write(AudioRecord record) {
		try {

			// write file
			if (record.read(audioData, 0, bufferSize) > 0) {
				framesRecorded += audioData.length;
				
				ByteBuffer bBuf = ByteBuffer.allocate(bufferSize * 2);
				
				if(os != null){
					for (short sh : audioData) {
						bBuf.putShort(sh);
					}
					os.write(bBuf.array());
				}
			}

		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);

		}
	}

	public boolean conversionFinished(){
		return conversionFinished;
	}
	
	/**
	 * The nested finally blocks close the input even when opening the output fails.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}

			finally {
				out.close();
			}
		}

		finally {
			in.close();
		}
	}
	
	public boolean fileExists() {
		return new File(getWAVFilename()).exists();
	}

	
	/**
	 * Parses the current WAV path once and caches the result. The cache is cleared by
	 * startRecording and replaced by loadWAVFile. A parse failure returns null and leaves nothing
	 * cached.
	 */
	public AudioData getAudioData(){
		
		if(wavFile == null){
			try {
				wavFile = new BeadsWAVFile(getWAVFilename());
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				return null;
			}
		}
		
		return wavFile;
	}
	
	public String getFilePath() {
		return dir;
	}
	
	public int getFramesRecorded(){
		return framesRecorded;
	}
	
	/**
	 * NOISE always uses noise.wav. MUSIC uses the loaded path when a file was loaded.
	 */
	public String getWAVFilename() {
		
		switch (record) {
		case NOISE:
			return dir + File.separator + "noise.wav";
		case MUSIC:
		default:
			if(loadedFileName == null){
				return dir + File.separator + "record.wav";
			}else{
				return loadedFileName;
			}
			
		}
	}
	
	public boolean hasRecorded(){
		return recorded;
	}
	
	public boolean isRecording() {
		return mRecording;
	}	
	
	public boolean loadWAVFile(String fileName) {
		File file = new File(dir + File.separator + fileName + ".wav");
		try {
			// loadedFileName changes only after the file parses, so a failed load keeps the
			// previous path and returns false.
			wavFile = new BeadsWAVFile(file.getPath());
			loadedFileName = file.getPath();
			return true;
		} catch (IOException | OperationUnsupportedException | FileFormatException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Copies the current WAV, recorded or loaded, to dir/fileName.wav. Failures are logged, not
	 * thrown.
	 */
	public void saveWAVFile(String fileName) {
		File file = new File(getWAVFilename());
		File newFile = new File(dir + File.separator + fileName + ".wav");
		try {
			// a loaded recording saved under its own name is already there; copying it onto
			// itself would empty it
			if (!file.equals(newFile)) {
				copy(file, newFile);
			}
		} catch (IOException e) {
			Logger.e("ERROR", e.getMessage(), e);
		}
	}
	
	public void setRearMic(boolean rearMic) {
		this.rearMic = rearMic;
	}
	
	/**
	 * Returns at once. Setup failures on the thread set error instead of reaching the caller.
	 */
	public void startRecording(final Context applicationContext) {
		this.error = false;
		mRecording = true;
		wavFile = null;
		loadedFileName = null;
		framesRecorded = 0;
		conversionFinished = false;	
		
		final String filename = getRAWFilename();
		final File file = new File(filename);
		if(file.exists() && deleteFiles){
			file.delete();
		}
		
		new Thread(new Runnable() {
			public void run() {

				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO
					);
				
				try {
					os = new FileOutputStream(filename);

					// getMinBufferSize is in bytes but is used as a count of shorts, so audioData
					// spans 2 * bufferSize bytes, the same size as the recorder buffer.
					bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, AudioFormat.CHANNEL_IN_MONO,
					AUDIO_FORMAT);

					audioRecord = new AudioRecord((rearMic) ? AudioSource.CAMCORDER : AudioSource.MIC, FREQUENCY, AudioFormat.CHANNEL_IN_MONO,
					AUDIO_FORMAT, bufferSize * 2);

					
					audioData = new short[bufferSize];

					// In mono one frame is one short, so each notification matches one read of
					// bufferSize shorts.
					audioRecord.setPositionNotificationPeriod(bufferSize);

					OnRecordPositionUpdateListener orpul = new OnRecordPositionUpdateListener() {

						@Override
						public void onMarkerReached(AudioRecord record) {
						}

						@Override
						public void onPeriodicNotification(AudioRecord record) {
							
							if (audioRecord != null) {
								try {

									if (mRecording) {
										write(audioRecord);
									}  else {
										
										// This branch runs on the first notification after
										// stopRecording cleared mRecording.
										audioRecord.stop();
										audioRecord.release();

										audioRecord = null;
										
										recorded = true;
										
										try {
											os.close();											
											os = null;
											
											// With deleteFiles set this always converts.
											if(!file.exists() || deleteFiles){
												RawToWav.rawToWave(new File(getRAWFilename()), new File(getWAVFilename()));											
											}
											
										} catch (Exception e) {
											Log.e(LOG_TAG, e.getMessage(), e);
											Toast.makeText(applicationContext, "An error occurred. Maybe you don't have enough free disk space?", Toast.LENGTH_LONG).show();
										} finally {
											// Runs even when conversion failed, so the callback
											// always gets true on this path.
											conversionFinished = true;
											conversionCallback.run(true);
										}

									}

								} catch (Exception e) {
									mRecording = false;
									recorded = true;
									
									Log.e(LOG_TAG, e.getMessage(), e);
									Toast.makeText(applicationContext, "An error occurred. Maybe you don't have enough free disk space?", Toast.LENGTH_LONG).show();
									if (audioRecord != null) {
										audioRecord.stop();
										audioRecord.release();
										audioRecord = null;
									}
									try {										
										if(os != null){
											os.close();
										}
									} catch (IOException i) {
										i.printStackTrace();
									} finally{
										os = null;
									}
																		
								}
							}
						}

					};

					audioRecord.setRecordPositionUpdateListener(orpul);
					audioRecord.startRecording();

					// The first buffer is read directly; every later read comes from the periodic
					// notifications. write is synchronized, so the two never read at once.
					write(audioRecord);

				}catch(IOException | RuntimeException e){
					// a busy or refused microphone throws at setup, start or the first read
					Log.e(LOG_TAG, e.getMessage(),e);
					// Lets stopRecording report failure at once, because no notifications will
					// come.
					error = true;
					try {
						if(os != null){
							os.close();
						}
					} catch (IOException i) {
						i.printStackTrace();
					}
				}
			}
		}).start();
		
	}
	
	/**
	 * Clearing mRecording only starts the stop. The notification thread finishes it and runs the
	 * callback.
	 */
	public void stopRecording(MainActivity.ConversionCallback conversionCallback){
		mRecording = false;
		this.conversionCallback = conversionCallback;
		if(error){
			conversionFinished = true;
			this.conversionCallback.run(false);			
		}
	}
}
