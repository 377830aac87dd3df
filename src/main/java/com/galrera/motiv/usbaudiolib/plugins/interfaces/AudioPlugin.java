package com.galrera.motiv.usbaudiolib.plugins.interfaces;

import java.util.List;

/**
 * Implementations may own a native object exposed through getHandle. Copies are made through
 * clone, so each clone must allocate its own native object, otherwise two instances would release
 * the same one.
 */
@SuppressWarnings({"UnusedDeclaration"})
public interface AudioPlugin extends Cloneable
{

  /**
   * Returns a clone of this object. The object returned will define distinct members
   * of the original objects (e.g. a new handle will be generated, parameter list will be recreated,
   * and the properties of the parameters will be distinct.
   *
   * @return A copy of this object.
   * @throws CloneNotSupportedException If this operation is not supported.
   */
  Object clone() throws CloneNotSupportedException;

  /**
   * Gets the native handle associated with this plugin. This value may be passed to the
   * native library to perform specific operations.
   * <br>
   * This value must be returns by a call to the native library when the object is created.
   * <br>
   * Use a value of '0' to indicate there is no native object associated with this value.
   *
   * @return The native object handle.
   */
  long getHandle();

  /**
   * Gets the user visible name of this audio plugin. Typically, this will be used to identify the instance
   * of the plugin giving user-defined name.
   *
   * @return The user visible name of this audio plugin.
   */
  String getName();

  /**
   * Sets the user visible name for the audio plugin. This should be the same type of name provided in
   * {@see AudioPlugin#getName()}.
   *
   * @param name New name for the aduio plugin.
   */
  void setName(String name);

  /**
   * Gets a list containing all the current parameter for this audio plugin.
   *
   * @return A list of the plugin's parameters.
   * @see PluginParameter
   */
  List<PluginParameter> getParameters();
}
