/*
 * Note AisB, built with base frequency 116.541 and the given level.
 */
package fm.mystage.mytranscription.data.notes;

import fm.mystage.mytranscription.data.notes.inherit.AbstractNote;

public class AisB extends AbstractNote {

	public AisB(int level) {
		super(116.541, "AisB", level);
	}

}
