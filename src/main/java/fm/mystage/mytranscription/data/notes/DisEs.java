/*
 * Note DisEs, built with base frequency 77.782 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class DisEs extends AbstractNote {

	public DisEs(int level) {
		super(77.782, "DisEs", level);
	}

}
