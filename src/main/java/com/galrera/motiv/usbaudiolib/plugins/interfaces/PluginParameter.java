package com.galrera.motiv.usbaudiolib.plugins.interfaces;

/**
 * One named, bounded setting of a plugin. Every type, including ENUM and INTEGER, stores its value
 * as a float, so an enum index or whole number is held in a float. A plugin typically listens to
 * its own parameters to forward each new value to native code.
 */
public interface PluginParameter
{
  /**
   * The type of the plugin parameter. Each parameter is type-specific; this information
   * provides the details for parsing the value and interpreting the limits and/or enumerations
   * of any parameter values used by plugin arguments.
   */
  enum ParameterType
  {
    /**
     * Parameter values are as an enumerated list of values. The limits are defined as the boundaries
     * of the number of enumerations with minimum of 0 and maximum of (number of enumerations) - 1.
     */
    ENUM,

    /**
     * Values are of type 'float' and represent the signed decibel gain for the parameter. A value of 0 indicates
     * and gain of 1.
     */
    DECIBEL,

    /**
     * Parameter values are of type 'float' value range from to the value of the parameter, in milliseconds.
     */
    MILLISECOND,

    /**
     * Parameter values are of type 'float' value range from to the value of the parameter, in the range of 0.0
     * to 1.0.
     */
    PERCENT,

    /**
     * Parameter values are of type 'float' value range from to the value of the parameter, in Hertz.
     */
    HERTZ,

    /**
     * Parameter values are of type 'float' and are real-valued with no specific unit associated with the value.
     */
    REAL,

    /**
     * Parameter values are whole numbers.
     */
    INTEGER
  }

  /**
   * Returns the identifier associated with the parameter. IDs need not be unique, but unique IDs
   * simplify referencing; if the IDs are unique, then parameters as size-sorted and of a size-based lookup
   * is possible.
   *
   * @return The parameter ID.
   */
  int getId();

  /**
   * Gets the name of the parameter. Names should be unique within the plugin parameter list.
   *
   * @return The name of the plugin parameter.
   */
  String getName();

  /**
   * Returns the nominal minimum value of the plugin parameter. This represents the minimum value supported
   * by the information contained in {@link #getValue()}.
   *
   * @return The minimum value of the plugin parameter.
   */
  float getMinValue();

  /**
   * Returns the nominal maximum value of the plugin parameter. This represents the maximum value supported
   * by the information contained in {@link #getValue()}.
   *
   * @return The maximum value of the plugin parameter.
   */
  float getMaxValue();

  /**
   * Returns the default value of the plugin parameter. This represents the default provided at construction time
   * represented as a 32-bit floating point value.
   *
   * @return The default parameter value of the plugin parameter.
   */
  float getDefaultValue();

  /**
   * Returns the current value of the plugin parameter. This represents the current value; this method is similar
   * to {@link #getEnumStr(float)}} if the type is {@link ParameterType#ENUM}.
   *
   * @return The parameter value of the plugin parameter.
   */
  float getValue();

  /**
   * Returns the parameter type of the plugin parameter. Each parameter is type-specific; this information
   * provides the details for parsing the value and interpreting the limits and/or enumerations
   * of any parameter values used by plugin arguments.
   *
   * @return The parameter type of the plugin parameter.
   */
  ParameterType getType();

  /**
   * Sets the value of the plugin parameter. This represents the current value; this method is similar
   * to {@link #getEnumStr(float)}} if the type is {@link ParameterType#ENUM}.
   */
  void setValue(float value);

  /**
   * Gets the enumeration at the specified index. If the parameter type is not enuerated of the index
   * is invalid, the method will return and empty string.
   *
   * @param index The index of the enumeration to be returned.
   * @returns The enmeration at the requested index.
   */
  String getEnumStr(float index);

  /**
   * Gets the 'current' enumerated value. This method is similar to {@see getValue} for enumerated plugin
   * parameters.
   *
   * @returns The 'current' enumerated value. Returns an empty string if the the current value is not enumerated.
   */
  String getEnumStr();

  /**
   * Adds a listener for parameter changes.
   *
   * @param listener
   */
  void addListener(Listener listener);

  /**
   * Removes a listener for parameter changes.
   *
   * @param listener
   */
  void delListener(Listener listener);

  /**
   * Listener for the changes of a parameter.
   */
  interface Listener
  {
    /**
     * In PluginParameterImpl this runs synchronously after the clamped value is stored, so
     * getValue inside the callback already returns the new value. It fires on every setValue call,
     * even when the value did not change, and listeners run in the order they were added.
     */
    void onChange(PluginParameter param);
  }
}
