/*
 * Orders note detections from highest to lowest pitch. A higher level comes first; within a level,
 * the order comes from a walk along the shared note list. Detections without a note sort last.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.data.NoteDetection;
import fm.mystage.mytranscription.data.notes.Notes;
import fm.mystage.mytranscription.data.notes.inherit.Note;

import java.util.Comparator;

public class NoteComparator implements Comparator<NoteDetection> {

	@Override
	public int compare(NoteDetection o1, NoteDetection o2) {
		Note n1 = o1.getNote();
		Note n2 = o2.getNote();
		if (n1 != null) {
			if (n2 != null) {
				if (n1 == n2) {
					return 0;
				} else {
					if (n2.getLevel() > n1.getLevel()) {
						return 1;
					} else if (n2.getLevel() < n1.getLevel()) {
						return -1;
					} else {
						// Walks forward from n1. Reaching n2 means n2 is higher, so n1 goes after
						// it (1). Passing into a higher level, or reaching the end of the list,
						// means n2 lies below n1 (-1).
						do {
							n1 = Notes.getNextNote(n1);
							if (n1 == null) {
								return -1;
							} else {
								if (n1 == n2) {
									return 1;
								} else if (n1.getLevel() > n2.getLevel()) {
									return -1;
								}
							}
						} while (n1 != null);
						return -1;
					}
				}
			} else {
				return -1;
			}
		} else {
			return n2 == null ? 0 : 1;
		}
	}

}
