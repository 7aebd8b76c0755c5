/*
 * Parses and prints numeric quantities with units such as "10Mbit/s", "2KiB" or "250ms", and
 * converts between byte volumes, millisecond times and bit/s rates. Parsing runs from
 * setValue(String) to setValue(Number, String) and then to setUnit. setUnit strips one leading
 * prefix by multiplying the value, using a decimal factor, or a binary one when the prefix is
 * followed by 'i'. It then maps byte and bit spellings to canonical unit names. toString works the
 * other way and picks a prefix from k to E. The static block builds the factor tables once, and
 * every instance reads them.
 */
package tjm;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Classe che rappresenta una quantita' numerica con unita' di misura.
 * <P>Tutti i quantitativi vengono rappresentati in formato decimale interno:
 * B, s, e tutti i sottomultipli, b/s, B/s.
 * <BR>I prefissi seguiti da 'i' (ad esempio Ki, Mi) vengono interpretati
 * in base binaria.
 */
public class Unit
   {
   /**
    * Holds the quantity already scaled by any prefix. It keeps the Number type given by the caller
    * or the parser, often Long, unless a prefix was applied, in which case setUnit replaces it
    * with a Double.
    */
   private Number value;     // Valore numerico
   /**
    * Canonical unit after setUnit: "byte", "bit", "byte/s" or "bps" for the recognised spellings,
    * the leftover text for any other unit, or "" when none was given.
    */
   private String unit;      // Unita' di misura
   
   /**
    * Prefix letters in ascending powers of 1000. An index here also selects the factor in MULTIPLI
    * and MULTIBI, so the three arrays must stay aligned, with '1' at index 4 as the unscaled
    * entry.
    */
   private static final char MULTICHAR[] = 
      {
      'p', 'n', 'µ', 'm', '1', 'k', 'M', 'G', 'T', 'P', 'E'
      };
      
   private static final double MULTIPLI[] = new double[MULTICHAR.length];
   private static final double MULTIBI[] = new double[MULTICHAR.length];
   /**
    * MULTIPLI[i] = 1000^(i-4), so 'p' is 1e-12, 'm' is 1e-3, '1' is 1 and 'E' is 1e18. The binary
    * factor is shifted left by 10 for each entry whose decimal factor exceeds 2. Entries up to '1'
    * therefore stay 1, 'k' gets 1024, 'M' gets 1048576 and 'E' gets 2^60, which still fits in a
    * long.
    */
   static
      {
      long bi = 1;
      for (int i = 0; i < MULTICHAR.length; i++)
         {
         MULTIPLI[i] = Math.pow(1000, i-4);
         if (MULTIPLI[i] > 2) bi <<= 10;
         MULTIBI[i] = bi;
         }
      }
   
   /**
    * checkUnit matches these spellings case-sensitively, so "B" means bytes and "b" means bits.
    */
   private static final String VBYTE[] = { "B", "byte", "bytes" };
   private static final String VBIT[] = { "b", "bit", "bits" };
   private static final String VSEC[] = { "s", "sec", "second", "seconds" };

   /** 
    * Costruttore di default senza parametri.
    */
   public Unit()
      {
      // The literal 0 autoboxes to an Integer, so both getters return zero and getUnit returns the
      // empty string.
      value = 0;
      unit = "";
      }
      
   /** 
    * Costruttore a partire da un codice di velocita' in string formal.
    * @param i Stringa del tipo &lt;numero&gt;&lt;unita\` di misura&gt;
    */
   public Unit(String i)
      {
      this.setValue(i);
      }
            
   /** 
    * Costruttore a partire dal valore e dall'unita' di misura esplicite.
    * @param i Valore numerico
    * @param u Unita' di misura, che puo' comprendere anche un prefisso
    */
   public Unit(Number i, String u)
      {
      this.setValue(i, u);
      }
   
   /**
    * Controlla se e' stata utilizzata effettivamente l'unita' di misura
    * specificata.
    * @param unit Unita' specificata
    * @param lunits Estremo sinistro (prefisso) delle unit
    * @param runits Estremo destro (suffisso) delle unit
    */
   private boolean checkUnit(String unit, String lunits[], String runits[])
   	{
   	// With runits null, only an exact match against a left unit counts. Otherwise every
   	// "left/right" pair is tried, so "B/sec" matches VBYTE with VSEC.
   	for (String lu: lunits)
   	   {
   	   if (runits != null) for (String ru: runits)
   	   	   {
   	   	   if (unit.equals(lu+"/"+ru)) return true;
   	   	   }
   	   else
   	   	{
   	   	if (unit.equals(lu)) return true;
   	   	}
   	   }
   	return false;
   	}
   
   /**
    * Setta il valore e l'unita' di misura.
    * <BR>Il valore viene convertito applicando l'eventuale prefisso
    * dell'unita' di misura.
    * @param i Valore numerico
    * @param u Unita' di misura, che puo' comprendere anche un prefisso
    */
   public void setValue(Number i, String u)
      {
      // The value is stored before setUnit runs, because setUnit rescales it in place.
      value = i;
      this.setUnit(u);
      }
   
   /**
    * Setta il valore e l'unita' di misura facendo parsing della stringa.
    * <BR>Il formato e' &lt;numero&gt;[&lt;unita\` di misura&gt;]
    * <BR>La parte iniziale carattere per carattere viene interpretata nel
    * formato di DecimalFormat, mentre la parte terminale viene riconosciuta
    * come una unita' dalla classe.
    * @param i Stringa che rappresenta il numero con unita' di misura
    */
   public void setValue(String i)
      {
      // The two sentinel words stand for Profile's limit times in milliseconds. Because setUnit
      // turns "ms" into seconds, the stored value is the constant times 0.001, as a Double.
      // format() produces these words again for the same constants.
      if (i.equals("MAXTIME"))
         {
         this.setValue(Long.valueOf(Profile.MAX_TIME), "ms");
         }
      else if (i.equals("MINTIME"))
         {
         this.setValue(Long.valueOf(Profile.MIN_TIME), "ms");
         }
      else
         {
         // Parsing follows the default locale's separators and stops at the first character that
         // cannot belong to a number. The result is a Long when it is integral and fits, otherwise
         // a Double. The remainder, from the ParsePosition index, becomes the unit, so "10Mbit/s"
         // splits into 10 and "Mbit/s".
         DecimalFormat fmt = (DecimalFormat)DecimalFormat.getInstance();
         ParsePosition p = new ParsePosition(0);
         Number v = fmt.parse(i, p);
         this.setValue(v, i.substring(p.getIndex()));
         }
      }
      
   /**
    * Simile a {@link #setValue(String)}, ma viene assicurato che il tipo
    * interno sia double.
    * @param i Stringa che rappresenta il numero con unita' di misura
    */
   public void setDouble(String i)
      {
      this.setValue(i);
      // A prefixed value is already a Double, so this only changes unprefixed results such as
      // "1500B", a Long.
      if (value.getClass() != Double.class)
         {
         value = value.doubleValue();
         }
      }
      
   /**
    * Simile a {@link #setValue(String)}, ma viene assicurato che il tipo
    * interno sia long.
    * @param i Stringa che rappresenta il numero con unita' di misura
    */
   public void setLong(String i)
      {
      this.setValue(i);
      // The conversion truncates toward zero, so "2.5B" stores 2. "3kB" stores 3000, because the
      // prefix had made it 3000.0.
      if (value.getClass() != Long.class)
         {
         value = value.longValue();
         }
      }
      
   /**
    * Setta l'unita' di misura, applicando al valore l'eventuale prefisso.
    * @param u Unita' di misura, che puo' comprendere anche un prefisso
    */
   public void setUnit(String u)
      {
      u = u.trim();
      if (u != null && u.length() > 0)
         {
         // Only the first character is tested as a prefix. 'K' is folded to 'k' so "KiB" and "kiB"
         // behave the same. Any unit whose first letter is a prefix letter is always scaled and
         // stripped, for example the 'm' of "ms".
         char m = u.charAt(0);
         if (m == 'K') m = 'k';
         int i;
         for (i = 0; i < MULTICHAR.length && MULTICHAR[i] != m; i++);
         if (i < MULTICHAR.length) 
            {
            // A following 'i' selects the binary factor: "2KiB" gives 2 * 1024 = 2048.0 with "B"
            // left over, while "2kB" gives 2000.0. Prefixes below 'k' have a binary factor of 1.
            if (u.length() > 1 && u.charAt(1) == 'i')
              {
              value = value.doubleValue() * MULTIBI[i];
              u = u.substring(2);
              }
            else
              {
              value = value.doubleValue() * MULTIPLI[i];
              u = u.substring(1);
              }
            }
         // Bare byte and bit spellings are checked before the per-second forms. Text that matches
         // none of them, such as "s" or "bps", is kept unchanged, so "250ms" ends up as 0.25 with
         // unit "s".
         if (checkUnit(u, VBYTE, null)) unit = "byte";
         else if (checkUnit(u, VBIT, null)) unit = "bit";
         else if (checkUnit(u, VBYTE, VSEC)) unit = "byte/s";
         else if (checkUnit(u, VBIT, VSEC)) unit = "bps";
         else unit = u;
         }
      else unit = "";
      }
   
   /**
    * Simile a {@link #setValue(Number, String)}, ma viene assicurato che il 
    * tipo interno sia double.
    * @param value Valore numerico
    * @param unit Unita' di misura, che puo' comprendere anche un prefisso
    */
   public void setDouble(double value, String unit)
      {
      // The primitive is boxed as a Double, and a prefix in unit still rescales it.
      this.value = value;
      this.setUnit(unit);
      }
      
   /**
    * Simile a {@link #setValue(Number, String)}, ma viene assicurato che il 
    * tipo interno sia long.
    * @param value Valore numerico
    * @param unit Unita' di misura, che puo' comprendere anche un prefisso
    */
   public void setLong(long value, String unit)
      {
      // A prefix in unit replaces the boxed Long with a Double, so setLong(3, "kB") stores 3000.0.
      this.value = value;
      this.setUnit(unit);
      }
      
   /**
    * Restituisce il valore numerico interno convertedolo in double. 
    */
   public double getDoubleValue()
      {
      return value.doubleValue();
      }
      
   /**
    * Restituisce il valore numerico interno convertedolo in long. 
    */
   public long getLongValue()
      {
      // A Double value is truncated toward zero.
      return value.longValue();
      }
      
   /**
    * Restituisce l'unita' di misura come stringa.
    * Se non c'e\` l'unita' restituisce la stringa vuota.
    */
   public String getUnit()
      {
      return unit;
      }
      
   /**
    * Dumpa il valore con l'unita' di misura nel forma SI, ovvero con il 
    * prefisso appropriato.
    */
   public String toString()
      {
      StringBuffer buffer = new StringBuffer(20);
      DecimalFormat fmt = (DecimalFormat)DecimalFormat.getNumberInstance();
      FieldPosition pos = new FieldPosition(0);
      double num = value.doubleValue();
      int ndec, ndig, e3;
      // Seconds are printed with exactly three decimals and no prefix, so 0.25 prints as "0.250
      // s".
      if (unit.equals("s"))
         {
         e3 = 0;
         fmt.setMaximumFractionDigits(3);
         fmt.setMinimumFractionDigits(3);
         }
      else
         {
         // ndig is the integer part of log10, one less than the digit count. e3 is the multiple of
         // three at or below ndig, clamped to 0..18, so no sub-unit prefix is ever printed. ndec =
         // 5 - (ndig - e3) keeps six significant digits. Example: 1.5e7 gives ndig 7, e3 6, ndec 4
         // and num 15, which prints "15.0000 Mbps".
         ndig = (int)Math.log10(num);
         e3 = ndig/3;
         e3 *= 3;
         if (e3 > 18) e3 = 18;
         if (e3 < 0) e3 = 0;
         ndec = 5 - (ndig - e3);
         fmt.setMaximumFractionDigits(ndec);
         fmt.setMinimumFractionDigits(ndec);
         num /= Math.pow(10, e3);
         }
      // A grouping size of 20 means no grouping separator appears in numbers with fewer than 20
      // integer digits.
      fmt.setGroupingSize(20);
      fmt.format(num, buffer, pos);
      buffer.append(' ');
      // When e3 is 0 no letter is added: 512 bits give ndig 2, e3 0 and ndec 3, which prints
      // "512.000 bit".
      switch (e3)
         {
         case 18: buffer.append('E'); break;
         case 15: buffer.append('P'); break;
         case 12: buffer.append('T'); break;
         case 9: buffer.append('G'); break;
         case 6: buffer.append('M'); break;
         case 3: buffer.append('k'); break;
         }
      buffer.append(unit);
      return buffer.toString();
      }
   
   /**
    * Dumpa un quantitativo in formato SI, ovvero con il 
    * prefisso appropriato.
    * @param num Numero
    * @param uv Unita' di misura
    */
   public static String format(Number num, String uv)
      {
      // The sentinel check needs a Long in "ms", so that setValue(String) can read the word back.
      // Any other value is formatted through a new Unit, so format(1500L, "ms") gives "1.500 s".
      if (uv.equals("ms") && num.getClass() == Long.class)
         {
         long n = num.longValue();
         if (n == Profile.MIN_TIME) return "MINTIME";
         if (n == Profile.MAX_TIME) return "MAXTIME";
         }
      Unit u = new Unit(num, uv);
      return u.toString();
      }
   
   /**
    * Fattore di conversione da byte/ms a bit/s.
    */
   private static final double RATE_SCALE = 8000;

   /**
    * Calcola un rate in bit/s da volume (in Byte) e time (in millisecondi).
    */
   public static double rate(long volume, long time)
      {
      // RATE_SCALE is 8 bits per byte times 1000 ms per second. For example, 1000 bytes in 8 ms
      // give 8000 * 1000 / 8 = 1,000,000 bit/s. Because the division is done in double, a zero
      // time gives Infinity, or NaN when volume is also zero.
      return RATE_SCALE * volume / time;
      }
   
   /**
    * Calcola un volume (in Byte) da rate (in bit/s) e time 
    * (in millisecondi).
    */
   public static long volume(double rate, long time)
      {
      // This is the inverse of rate and is truncated toward zero: 1,000,000 bit/s over 8 ms gives
      // 1000 bytes.
      return (long)(rate * time / RATE_SCALE);
      }
   
   /**
    * Calcola un delay (in millisecondi) da volume (in Byte) e rate
    * (in bit/s).
    */
   public static long delay(double volume, double rate)
      {
      // 1000 bytes at 1,000,000 bit/s give 8 ms. The cast drops fractions of a millisecond, and a
      // zero rate gives Infinity, which the cast turns into Long.MAX_VALUE.
      return (long) (RATE_SCALE * volume / rate);
      }
   
   }
