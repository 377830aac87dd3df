package dsp;

import java.util.regex.Pattern;

import dsp.AppServices.CompressorMode;
import dsp.AppServices.EqBandType;
import dsp.AppServices.Feature;
import dsp.AppServices.Switch2;

public abstract class BaseDevice extends AdvancedParamsBase
{
  public static final Pattern NUMERIC_START = Pattern.compile("^[0-9]");
  public static final String INPUT_NAMES[] = { "Vocal", "Sing", "Acoustic", "Band", "Flat" };
  // EQ data blocks per band, indexed by EqBandType ordinal
  public static final String EQ_CODES[][] = {
    { "007EE76BFF05EC8C007B39E100FA08FCFF85D43C", "007F2E25FF0599E5007B478400FA5E5DFF858299", "007F7455FF054BEB007B513A00FAAEF9FF853555", "007FBA35FF050261007B570B00FAFB14FF84EC35", "00800000FF04BD12007B58FB00FB42EEFF84A705", "008045F1FF047BC7007B570B00FB86C5FF84658F", "00808C44FF043E51007B513B00FBC6D1FF8427A3", "0080D335FF040483007B478500FC0348FF83ED10", "0000000000000000000000000000000000000000" },
    { "007B9B0BFF0EDAEA0075CAE400F12516FF8E9A12", "007CBBE7FF0D599A00762BBF00F2A666FF8D185A", "007DD59BFF0BFE1E00766DE500F401E2FF8BBC80", "007EEB40FF0AC5200076919200F53AE0FF8A832E", "0080000000000000000000000000000000000000", "0081171BFF08AE6500767D0100F7519BFF886BE4", "008233F0FF07CB15007643BA00F834EBFF878856", "008359FEFF06FF1C0075E9DC00F900E4FF86BC26", "0000000000000000000000000000000000000000" },
    { "00703748FF385BFA005B560300C7A406FFB472B6", "00741373FF33CF57005C1D4A00CC30A9FFAFCF42", "0077F978FF2F93B3005C882500D06C4DFFAB7E63", "007BF04CFF2BA752005C915F00D458AEFFA77E55", "0080000000000000000000000000000000000000", "008431C6FF24B1FA005B682300DB4E06FFA06616", "00888FF7FF21A282005A28C300DE5D7EFF9D4745", "008D2620FF1ED59400586D9400E12A6CFF9A6C4C", "0000000000000000000000000000000000000000" },
    { "005ACB9CFFA265A800299443005D9A58FFFBA021", "0062FF37FF9D357F0028B6F60062CA81FFF449D3", "006BE1CBFF98133C002717070067ECC4FFED072E", "007585A2FF9307300024966B006CF8D0FFE5E3F3", "0080000000000000000000000000000000000000", "008B6985FF894FF9001C6FFC0076B007FFD8267F", "0097DEA0FF84B1F000168287007B4E10FFD19ED9", "00A58005FF804427000F248D007FBBD9FFCB5B6F", "0000000000000000000000000000000000000000" },
    { "004B466FFFFCF355000CEFE0004809C1FFE2CC9C", "0055F236FFF6BB37000EEC3C0040139CFFE452BA", "00622473FFEED59A00115EAD0037F780FFE5AFC6", "00701434FFE4EDE20014633E002FB994FFE6E118", "00800000FFD8A1AA00181BB200275E56FFE7E44E", "00922EC6FFC97EE3001CB06F001EEA8FFFE8B75A", "00A6F0EEFFB701AE002251920016634CFFE95886", "00BEA18AFFA0920700293821000DCDCCFFE9C682", "0000000000000000000000000000000000000000" }
    };
  public static final String COMPRESSOR_CODES[] = { "00800000007FF25900000DA7", "00E66666007FF25900000DA7", "0190A3D7007FF25900000DA7", "02CCCCCD007FF25900000DA7" };

  @Override
  public boolean hasFeature(Feature feature)
  {
    switch (feature)
    {
      case MODE:
      case COMPRESSOR:
      case MUTE:
      case LIMITER:
      case EQ:
      case FW_VERSION:
      case DSP_VERSION:
        return true;

      default:
        return false;
    }
  }

  @Override
  public Command buildDspModeQuery()
  {
    return new Command(buildRawCommand("dspMode"), 100);
  }

  @Override
  public Command buildSetDspMode(int mode)
  {
    return new Command(buildRawCommandWithArgument("dspMode", Integer.toString(mode, 16)), 100);
  }

  @Override
  public Command buildEqQuery(int numBand)
  {
    String command = Integer.toString(0x23 + (numBand - 1), 16).toUpperCase();
    return new Command(buildGetBlockCommand(command), 100);
  }

  @Override
  public Command buildSetEq(int numBand, EqBandType bandType)
  {
    String command = Integer.toString(0x23 + (numBand - 1), 16).toUpperCase();
    String data = EQ_CODES[numBand - 1][bandType.ordinal()];
    return new Command(buildSetBlockCommand(command, data), 100);
  }

  @Override
  public Command buildSetPower(Switch2 value)
  {
    String data = (value == Switch2.ON ? "0000000000002000" : "0080000000002000"); 
    return new Command(buildSetBlockCommand("29", data), 100);
  }

  @Override
  public Command buildLimiterQuery()
  {
    return new Command(buildGetBlockCommand("1F"), 100);
  }

  @Override
  public Command buildSetLimiter(Switch2 value)
  {
    String data = (value == Switch2.ON ? "0000000000800000" : "0080000000000000"); 
    return new Command(buildSetBlockCommand("1F", data), 100);
  }

  @Override
  public Command buildSetDimming(Switch2 value)
  {
    String data = value == Switch2.ON ? "00000001" : "00000000";
    return new Command(buildSetBlockCommand("1D", data), 200);
  }

  @Override
  public Command buildCompressorQuery()
  {
    return new Command(buildGetBlockCommand("1D"), 200);
  }

  @Override
  public Command buildCompressorModeQuery()
  {
    return new Command(buildGetBlockCommand("0B"), 200);
  }

  @Override
  public Command buildSetCompressorMode(CompressorMode mode)
  {
    String data = COMPRESSOR_CODES[mode.ordinal()];
    return new Command(buildSetBlockCommand("0B", data), 100);
  }

  @Override
  public boolean shouldMonitorDevice()
  {
    return true;
  }

  @Override
  public boolean isDspModeResponse(String response)
  {
    return response.trim().equals("OK") || NUMERIC_START.matcher(response).matches();
  }

  @Override
  public int decodeDspMode(String response) throws DspResponseException
  {
    try
    {
      if (response.trim().equals("OK"))
        return dspMode;
      else
        try
        {
          return Integer.parseInt(response.trim());
        }
        catch (Exception e)
        {
          throw new DspResponseException("decodeModeResponse: invalid integer");
        }
    }
    catch (Exception e)
    {
      throw new DspResponseException("decodeModeResponse: invalid integer");
    }
  }

  @Override
  public boolean isEqResponse(String response)
  {
    String parts[] = response.split(" ");
    if (parts.length != 3)
      return false;

    try
    {
      int numBand = Integer.parseInt(parts[1], 16);
      return numBand >= 0x23 && numBand < 0x28;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  @Override
  public Pair<Integer, EqBandType> decodeEqResponse(String response) throws DspResponseException
  {
    String parts[] = response.split(" ");
    if (parts.length == 3)
    {
      try
      {
        int numBand = Integer.parseInt(parts[1].trim(), 16) - 0x23;
        String bandData = parts[2];
        if (numBand >= 0 && numBand <= 4)
        {
          EqBandType eq = null;
          for (int i = 0; i < EQ_CODES[numBand].length; i++)
          {
            if (EQ_CODES[numBand][i].equals(bandData))
            {
              eq = EqBandType.values()[i];
              break;
            }
          }

          if (eq == EqBandType.OFF)
            eq = EqBandType.PLUS_0DB;

          if (eq != null)
            return new Pair<Integer, EqBandType>(numBand, eq);
        }
      }
      catch (Exception e)
      {
      }
    }

    throw new DspResponseException("decodeEqResponse(): invalid response: '" + response + "'");
  }

  @Override
  public Switch2 decodeBypassResponse(String response) throws DspResponseException
  {
    String cleaned = response.replace('\u0000', ' ');

    String parts[] = cleaned.split(" ");
    String status = parts[parts.length - 1];

    if ("0000000000002000".equals(status))
      return Switch2.ON;
    else if ("0080000000002000".equals(status))
      return Switch2.OFF;

    throw new DspResponseException("decodeMuteResponse: invalid response '" + response + "'");
  }

  @Override
  public Switch2 decodeCompressorResponse(String response) throws DspResponseException
  {
    String cleaned = response.replace('\u0000', ' ');

    String parts[] = cleaned.split(" ");
    String status = parts[parts.length - 1];

    if ("00000001".equals(status))
      return Switch2.ON;
    else if ("00000000".equals(status))
      return Switch2.OFF;

    throw new DspResponseException("decodeCompressorResponse(): invalid response: '" + response + "'");
  }

  @Override
  public Switch2 decodeLimiterResponse(String response) throws DspResponseException
  {
    String cleaned = response.replace('\u0000', ' ');

    String parts[] = cleaned.split(" ");
    String status = parts[parts.length - 1];

    if ("0000000000800000".equals(status))
      return Switch2.ON;
    else if ("0080000000000000".equals(status))
      return Switch2.OFF;

    throw new DspResponseException("decodeLimiterResponse: invalid response '" + response + "'");
  }

  @Override
  public boolean isCompressorModeResponse(String response)
  {
    try
    {
      String parts[] = response.split(" ");
      if (parts.length == 3 && Integer.parseInt(parts[1], 16) == 0x0B)
        return true;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  @Override
  public boolean isCompressorResponse(String response)
  {
    try
    {
      String parts[] = response.split(" ");
      if (parts.length == 3 && Integer.parseInt(parts[1], 16) == 0x1D)
        return true;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  @Override
  public boolean isLimiterResponse(String response)
  {
    try
    {
      String parts[] = response.split(" ");
      if (parts.length == 3 && Integer.parseInt(parts[1], 16) == 0x1F)
        return true;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  @Override
  public boolean isBypassResponse(String response)
  {
    try
    {
      String parts[] = response.split(" ");
      if (parts.length == 3 && Integer.parseInt(parts[1], 16) == 41)
        return true;
    }
    catch (Exception e)
    {
    }

    return false;
  }

  @Override
  public CompressorMode decodeCompressorModeResponse(String response) throws DspResponseException
  {
    String parts[] = response.split(" ");
    if (parts.length == 3 && parts[1].equals("0B"))
    {
      String modeData = parts[2];
      CompressorMode mode = null;

      for (int i = 0; i < COMPRESSOR_CODES.length; i++)
      {
        if (COMPRESSOR_CODES[i].equals(modeData))
        {
          mode = CompressorMode.values()[i];
          break;
        }
      }

      if (mode != null)
        return mode;
    }

    throw new DspResponseException("decodeCompressorLevelResponse(): invalid response: '" + response + "'");
  }  

  @Override
  public String getInputName(int num)
  {
    if (num <= 0 || num > INPUT_NAMES.length)
      return "N/A";

    return INPUT_NAMES[num - 1];
  }
  
  @Override
  public void onDspModeChanged()
  {
    limiter = Switch2.UNKNOWN;
    compressorMode = CompressorMode.UNKNOWN;
    notifyLimiter();
    notifyCompressorMode();
  }
}
