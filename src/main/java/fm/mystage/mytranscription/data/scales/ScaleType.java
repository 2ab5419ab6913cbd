/*
 * The two scale kinds, matching the suffix used in Scales names.
 */
package fm.mystage.mytranscription.data.scales;

public enum ScaleType {
	major,
	minor
}
