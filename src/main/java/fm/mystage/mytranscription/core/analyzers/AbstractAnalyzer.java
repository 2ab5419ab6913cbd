/*
 * Base for analyzers: it keeps the Instances value it was built for and reads typed settings for
 * that instance from Settings. Subclasses use these getters when they load their parameters.
 */
package fm.mystage.mytranscription.core.analyzers;

import fm.mystage.mytranscription.config.Instances;
import fm.mystage.mytranscription.config.Settings;

/**
 * Abstraction class describing any Analyzer implementation
 *
 */
public abstract class AbstractAnalyzer {
	/**
	 * Every setting getter below passes this instance, so two analyzers built for different
	 * instances can read different values.
	 */
	protected Instances instance;

	public AbstractAnalyzer(Instances instance) {
		this.instance = instance;
	}

	public Boolean getBooleanSetting(String key) {
		return Settings.getBoolean(instance, key);
	}

	public Double getDoubleSetting(String key) {
		return Settings.getDouble(instance, key);
	}

	public Float getFloatSetting(String key) {
		return Settings.getFloat(instance, key);
	}
	
	public Integer getIntSetting(String key) {
		return Settings.getInt(instance, key);
	}
	
	public String getSetting(String key) {
		return Settings.getProperty(instance, key);
	}

}
