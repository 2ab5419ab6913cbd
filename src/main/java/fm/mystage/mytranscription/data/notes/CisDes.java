/*
 * Note CisDes, built with base frequency 69.296 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class CisDes extends AbstractNote {

	public CisDes(int level) {
		super(69.296, "CisDes", level);
	}

}
