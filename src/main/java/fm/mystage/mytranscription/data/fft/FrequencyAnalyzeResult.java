/*
 * Wraps one Note as an analysis result. isChord returns true exactly when that note is null, which
 * holds until setNote is called.
 */
package fm.mystage.mytranscription.data.fft;

import fm.mystage.mytranscription.data.inherit.AnalyzeResult;
import fm.mystage.mytranscription.data.notes.inherit.Note;

public class FrequencyAnalyzeResult implements AnalyzeResult {

	boolean chord = false;
	
	private Note note;

	public Note getNote() {
		return note;
	}

	public boolean isChord() {
		return (note == null);
	}
	
	public void setNote(Note note) {
		this.note = note;
	}
	

}
