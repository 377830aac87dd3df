/*
 * Holds one plugin parameter: id, name, type, a min/max range, a default, the current value and
 * optional enum labels. Stored values are clamped to the range, and each setValue notifies the
 * registered listeners in the order they were added.
 */
package com.galrera.motiv.usbaudiolib.plugins.reserved;

import com.galrera.motiv.usbaudiolib.plugins.interfaces.PluginParameter;

import java.util.ArrayList;
import java.util.List;

public class PluginParameterImpl implements PluginParameter
{
  private int id;

  private String name;

  private PluginParameter.ParameterType type;

  private List<Listener> listeners = new ArrayList<>();

  private float deflt;

  private float min;
  private float max;

  private float value;

  private String[] enums;

  /**
   * Swapped bounds are accepted: min 5, max 1 are stored as min 1, max 5.
   */
  private void assignMinMax(float min, float max)
  {
    if (min <= max)
    {
      this.min = min;
      this.max = max;
    }
    else
    {
      this.max = min;
      this.min = max;
    }
  }

  private float getValBetweenBoundaries(float val)
  {
    if (val < min)
    {
      val = min;
    }
    else if (val > max)
    {
      val = max;
    }
    return val;
  }

  public PluginParameterImpl(int id, String name, ParameterType type,
                             float min, float max, float deflt)
  {
    assignMinMax(min, max);

    this.id = id;
    this.name = name;
    this.type = type;
    this.enums = new String[0];
    // The default is clamped too, so a range of -18 to 18 with default 30 stores 18.
    this.deflt = getValBetweenBoundaries(deflt);
    this.value = this.deflt;
  }

  public PluginParameterImpl(int id, String name, String[] enums,
                             float deflt)
  {
    // The range becomes 0 to the label count minus one; the labels are attached only after this()
    // returns.
    this(id, name, ParameterType.ENUM, 0, enums.length - 1, deflt);
    this.enums = enums;
  }

  @Override
  public void addListener(Listener listener)
  {
    // Duplicates are not checked, so a listener added twice is called twice per change.
    listeners.add(listener);
  }

  @Override
  public void delListener(Listener listener)
  {
    listeners.remove(listener);
  }

  public float getDefaultValue()
  {
    return deflt;
  }

  public String getEnumStr(float value)
  {
    // The index is clamped, then truncated, so with labels a, b, c a value of 7.9 gives c and 1.6
    // gives b.
    return enums.length == 0 ? "" : enums[(int) getValBetweenBoundaries(value)];
  }

  public int getId()
  {
    return id;
  }

  public float getMaxValue()
  {
    return max;
  }

  public float getMinValue()
  {
    return min;
  }

  public String getName()
  {
    return name;
  }

  public ParameterType getType()
  {
    return type;
  }

  public float getValue()
  {
    return value;
  }

  @Override
  public void setValue(float value)
  {
    // Listeners run even when the clamped value equals the old one.
    this.value = getValBetweenBoundaries(value);
    for (Listener l : listeners)
    {
      l.onChange(this);
    }
  }

  @Override
  public String getEnumStr()
  {
    return getEnumStr(value);
  }
}
