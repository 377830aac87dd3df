/*
 * Exposes a native parametric equalizer as an AudioPlugin whose settings are a fixed list of
 * clamped PluginParameter objects. The plugin listens to each of its parameters, so any setValue,
 * including one made through getParameters(), is sent at once to the native object by parameter
 * id. Cloning builds a new native object and parameter list and copies the current values across.
 */
package com.galrera.motiv.usbaudiolib.plugins.implementations;

import com.galrera.motiv.usbaudiolib.AudioManager;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.PluginParameter;
import com.galrera.motiv.usbaudiolib.plugins.reserved.PluginParameterImpl;

import java.util.ArrayList;
import java.util.List;

public class ParametricEqualizer implements AudioPlugin, PluginParameter.Listener
{
  static
  {
    // Load the native audio library
    AudioManager.loadLibrary();
  }

  private long handle;

  private String name;


  /**
   * Builds thirteen parameters: an enable flag with id 0, then Fc, Gain and BW entries grouped by
   * tens (1-3, 11-13, 21-23, 31-33); these ids are what the native setter receives.
   */
  private void createParameters()
  {
    parameters = new ArrayList<>();

    parameters.add(new PluginParameterImpl(0, "Enable", PluginParameter.ParameterType.INTEGER, 0, 1, 1));
    parameters.add(new PluginParameterImpl(1, "LS Fc", PluginParameter.ParameterType.HERTZ, 20, 20000, 100));
    parameters.add(new PluginParameterImpl(2, "LS Gain", PluginParameter.ParameterType.DECIBEL, -18, 18, 0));
    parameters.add(new PluginParameterImpl(3, "LS BW", PluginParameter.ParameterType.REAL, (float) 0.01, 4, 1));

    parameters.add(new PluginParameterImpl(11, "B1 Fc", PluginParameter.ParameterType.HERTZ, 20, 20000, 600));
    parameters.add(new PluginParameterImpl(12, "B1 Gain", PluginParameter.ParameterType.DECIBEL, -18, 18, 0));
    parameters.add(new PluginParameterImpl(13, "B1 BW", PluginParameter.ParameterType.REAL, (float) 0.01, 4, 1));

    parameters.add(new PluginParameterImpl(21, "B2 Fc", PluginParameter.ParameterType.HERTZ, 20, 20000, 2000));
    parameters.add(new PluginParameterImpl(22, "B2 Gain", PluginParameter.ParameterType.DECIBEL, -18, 18, 0));
    parameters.add(new PluginParameterImpl(23, "B2 BW", PluginParameter.ParameterType.REAL, (float) 0.01, 4, 1));

    parameters.add(new PluginParameterImpl(31, "HS Fc", PluginParameter.ParameterType.HERTZ, 20, 20000, 10000));
    parameters.add(new PluginParameterImpl(32, "HS Gain", PluginParameter.ParameterType.DECIBEL, -18, 18, 0));
    parameters.add(new PluginParameterImpl(33, "HS BW", PluginParameter.ParameterType.REAL, (float) 0.01, 4, 1));

    for (int i = 0; i < parameters.size(); i++)
    {
      PluginParameter p = parameters.get(i);
      p.addListener(this);
      // Setting each value to itself fires onChange, pushing every default into the native object
      // so it starts with the values the Java list reports.
      p.setValue(p.getValue());
    }
  }

  @Override
  public AudioPlugin clone() throws CloneNotSupportedException
  {
    // The shallow copy still points at the original's parameter list, which is why
    // createParameters replaces it with one that notifies the clone's own handle.
    ParametricEqualizer p = (ParametricEqualizer) super.clone();

    // The clone gets its own native object and parameter list
    p.handle = ParametricEqualizer_new();
    p.createParameters();

    // Copy the current state
    for (int i = 0; i < parameters.size(); i++)
    {
      // Relies on both lists being built by createParameters in the same order; each setValue here
      // also sends the copied value to the clone's native object.
      p.parameters.get(i).setValue(parameters.get(i).getValue());
    }

    return p;
  }

  private List<PluginParameter> parameters;

  public ParametricEqualizer()
  {
    handle = ParametricEqualizer_new();
    name = getClass().getSimpleName();
    createParameters();
  }

  @Override
  public long getHandle()
  {
    return handle;
  }

  public String getName()
  {
    return name;
  }

  @Override
  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public void finalize() throws Throwable
  {
    ParametricEqualizer_delete(handle);
    super.finalize();
  }

  @Override
  public List<PluginParameter> getParameters()
  {
    // Only the list is copied; the parameter objects are shared, so setting a value through it
    // still reaches the native object.
    return new ArrayList<>(parameters);
  }

  @Override
  public void onChange(PluginParameter parameter)
  {
    // Direct parameter changes to the native code
    ParametricEqualizer_setParameter(handle, parameter.getId(), parameter.getValue());
  }

  private native long ParametricEqualizer_new();
  private native void ParametricEqualizer_delete(long handle);
  private native void ParametricEqualizer_setParameter(long handle, int id, float value);
}
