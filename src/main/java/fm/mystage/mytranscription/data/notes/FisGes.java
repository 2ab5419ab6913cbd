/*
 * Note FisGes, built with base frequency 92.499 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class FisGes extends AbstractNote {

	public FisGes(int level) {
		super(92.499, "FisGes", level);
	}

}
