/*
 * Builds the scale registry on demand: initInstances fills the map once with 24 scales, each made
 * from a root index and a semitone step pattern over the twelve note names.
 */
package fm.mystage.mytranscription.data.scales;

import fm.mystage.mytranscription.data.scales.inherit.AbstractScale;
import fm.mystage.mytranscription.data.scales.inherit.Scale;

import java.util.Map;
import java.util.TreeMap;

/**
 * Registry of the major and minor scale on every root, keyed by names like "C_major" and
 * "FisGes_minor".
 */
public class Scales {

	public static Map<String, Scale> INSTANCES = new TreeMap<String, Scale>();

	private static final String[] NOTE_NAMES = {"C", "CisDes", "D", "DisEs", "E", "F", "FisGes", "G", "GisAs", "A", "AisB", "H"};

	/**
	 * Semitone offsets from the root; minor differs from major at the third, sixth and seventh.
	 */
	private static final int[] MAJOR_STEPS = {0, 2, 4, 5, 7, 9, 11};

	private static final int[] MINOR_STEPS = {0, 2, 3, 5, 7, 8, 10};

	/**
	 * Only fills an empty map, so repeated calls do not add duplicates.
	 */
	public static void initInstances() {
		if (INSTANCES.size() == 0) {
			for (int root = 0; root < NOTE_NAMES.length; root++) {
				addInstance(root, "major", MAJOR_STEPS);
				addInstance(root, "minor", MINOR_STEPS);
			}
		}
	}

	private static void addInstance(int root, String type, int[] steps) {
		String[] notesArray = new String[steps.length];
		for (int i = 0; i < steps.length; i++) {
			// Modulo wraps past H back to the start; e.g. root 9 (A) plus step 4 is 13 % 12 = 1,
			// CisDes.
			notesArray[i] = NOTE_NAMES[(root + steps[i]) % NOTE_NAMES.length];
		}
		String name = NOTE_NAMES[root] + "_" + type;
		INSTANCES.put(name, new AbstractScale(name, notesArray));
	}

}
