package com.galrera.motiv.usbaudiolib.plugins;

import com.galrera.motiv.usbaudiolib.plugins.implementations.OverflowSaturator;
import com.galrera.motiv.usbaudiolib.plugins.implementations.ParametricEqualizer;
import com.galrera.motiv.usbaudiolib.plugins.interfaces.AudioPlugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one prototype per plugin name, and createPlugin hands out clones rather than the
 * prototypes themselves.
 */
public class PluginFactory
{
  /*
  Available plugins go here
   */
  public static final String PARAMETRIC_EQUALIZER = "ParametricEqualizer";
  public static final String OVERFLOW_SATURATOR = "OverflowSaturator";

  private Map<String, AudioPlugin> plugins;

  public PluginFactory()
  {
    plugins = new HashMap<>();
    plugins.put(PARAMETRIC_EQUALIZER, new ParametricEqualizer());
    plugins.put(OVERFLOW_SATURATOR, new OverflowSaturator());

  }

  /**
   * Creates a plugin of the requested type, or returns null if not found.
   * The registered plugin is the base instance that is cloned for all instances.
   *
   * @param plugin_type_name Name of the AudioPlugin class
   *
   * @return An instance of the AudioPlugin or null if not found.
   */
  public AudioPlugin createPlugin(String plugin_type_name)
  {
    // Both an unknown name and a prototype whose clone throws produce null. In the second case the
    // exception is only printed.
    AudioPlugin base_instance = plugins.get(plugin_type_name);
    if (base_instance != null)
    {
      try
      {
        return (AudioPlugin) base_instance.clone();
      }
      catch (CloneNotSupportedException e)
      {
        e.printStackTrace();
      }
    }
    return null;
  }

  public Collection<String> getPluginNames()
  {
    // This is the map's live key set, so later registerPlugin calls show through it.
    return plugins.keySet();
  }

  public void registerPlugin(String key, AudioPlugin plugin)
  {
    // Null or empty keys are ignored. A null plugin removes the entry, and any other plugin
    // replaces the prototype under that key.
    if ((key != null) && !key.isEmpty())
    {
      if (plugin == null)
      {
        plugins.remove(key);
      }
      else
      {
        plugins.put(key, plugin);
      }
    }
  }

}
