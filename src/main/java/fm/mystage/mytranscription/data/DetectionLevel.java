/*
 * Maps each level constant to its number, 1 to 4, which getLevel exposes to name the matching
 * settings file.
 */
package fm.mystage.mytranscription.data;

/**
 * Selects the settings files level1 to level4.
 */
public enum DetectionLevel {
    Level1(1),
    Level2(2),
    Level3(3),
    Level4(4);

    private final int level;

    DetectionLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
