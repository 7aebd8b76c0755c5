/*
 * Reads an XML result written by GLPK and rebuilds one rate Profile per request. A "glpk" element
 * gives the satisfied count. Each "profile" element starts a new Profile for a 1-based reqid and
 * sets its type. Its "step" children add rate changes at instants offset from timeorigin.
 * endElement checks the finished profile and stores it at index reqid minus one, so callers read
 * profiles, satisfied and timeorigin once the parse is done.
 */
package xml;

import java.text.ParseException;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tjm.Profile;

/**
 * Classe di parsing di file XML scritto dal GLPK.
* 
 */
public class GLPKParser extends Parser
   {
   
   /**
    * These are read from the attributes of each profile when it starts, -1 where an attribute is
    * missing, and endElement treats -1 as "not given".
    */
   private long start, end;
   private double rate, size;
   /**
    * The array is sized by the constructor to the expected count. A slot whose reqid never appears
    * stays null.
    */
   public Profile profiles[];
   public int satisfied;
   
   /**
    * Holds the profile being built between a profile's start and end tags, so steps are only
    * meaningful inside a profile.
    */
   private Profile current;
   
   private int currentreqid;
   public long timeorigin;
   /**
    * Stays false until a step with a nonzero rate is seen, so the leading zero-rate steps of a
    * profile are not added.
    */
   private boolean nonnull;
   
   /**
    * Costruttore.
    * @param arg Sorgente del file da analizzare
    * @param type Tipo del documento
    * @param timeorigin Istante di origine dei tempi
    * @param size Numero di profili attesi
    */
   public GLPKParser(Object arg, String type, long timeorigin, int size)
        throws
        Exception
      {
      super(arg, type);
      this.timeorigin = timeorigin;
      profiles = new Profile[size];
      satisfied = 0;
      currentreqid = 0;
      }
   
   /**
    * Instants are whole seconds in the file and are converted to milliseconds. A missing value
    * counts as 0, which means timeorigin itself.
    */
   private long dateParse(String d) throws ParseException
      {
      if (d == null) return 0;
      return Long.parseLong(d)*1000;
      }
   
   private double rateParse(String r) throws ParseException
      {
      if (r == null) return 0;
      return Double.parseDouble(r);
      }
   
   /**
    * Callback del SAX Parser che recupera i tag e setta i parametri di 
    * configurazione.
    * @param namespaceURI Namespace
    * @param lName Nome
    * @param qName Label
    * @param attrs Attributo
    * @throws SAXException Scatenata dai layer sottostanti
    */
   public void startElement(String namespaceURI,
                            String lName, // local name
                            String qName, // qualified name
                            Attributes attrs) throws SAXException
      {
      Map<String, String> attrMap = getMapAttributes(attrs);
      if (qName.equalsIgnoreCase("glpk"))
         {
         String sat = attrMap.get("satisfied");
         satisfied = new Integer(sat);
         }
      else if (qName.equalsIgnoreCase("profile"))
         {
         current = new Profile();
         // reqid is 1-based in the file, so reqid="1" fills profiles[0].
         currentreqid = new Integer(attrMap.get("reqid"))-1;
         String profileType = attrMap.get("type");  
         try
            {
            // Instants as in the steps: whole seconds from timeorigin.
            start = attrMap.get("start") == null ? -1 : timeorigin + dateParse(attrMap.get("start"));
            end = attrMap.get("end") == null ? -1 : timeorigin + dateParse(attrMap.get("end"));
            rate = attrMap.get("rate") == null ? -1 : rateParse(attrMap.get("rate"));
            size = attrMap.get("size") == null ? -1 : rateParse(attrMap.get("size"));
            }
         catch (Exception e)
            {
            throw new SAXException(e.toString());
            }
         nonnull = false;
         if (current == null) current = new Profile();
         // A type outside the four names sets no type and leaves the Profile's own default.
         // Without the attribute the type is VARIABLE.
         if (profileType != null)
            {
            if (profileType.equalsIgnoreCase("fixed"))
               {
               current.setType(Profile.Type.FIXED);
               }
            if (profileType.equalsIgnoreCase("variable"))
               {
               current.setType(Profile.Type.VARIABLE);
               }
            if (profileType.equalsIgnoreCase("minimum"))
               {
               current.setType(Profile.Type.MINIMUM);
               }
            if (profileType.equalsIgnoreCase("maximum"))
               {
               current.setType(Profile.Type.MAXIMUM);
               }
            }
         else 
            {
            current.setType(Profile.Type.VARIABLE);
            }
         }
      else if (qName.equalsIgnoreCase("step"))
         {
         long instant = timeorigin;
         double rate = 0;
         try
            {
            // With timeorigin 1000000 and instant="30", the step lands at 1030000 ms. A failure
            // here becomes a SAXException carrying only the original exception's text.
            instant = timeorigin + dateParse(attrMap.get("instant"));
            String sRate = attrMap.get("rate");
            rate = sRate == null ? 0.0 : rateParse(sRate);
            if (! nonnull && rate != 0.0) nonnull = true;
            }
         catch (Exception e)
            {
            throw new SAXException(e.toString());
            }
            
         // After the first nonzero rate, later zero-rate steps are still recorded, so a profile
         // can drop back to zero.
         if (nonnull) current.setRate(instant, rate);

         }
      }
      
   
   /**
    * Callback del SAX Parser richiamata al termine dell'elemento.
    * <BR>Controlla la correttezza e la consistenza dei dati inseriti.
    * @throws SAXException Scatenata a seguito di inconsistenza o 
    * configurazione non completa
    */
   public void endElement(String namespaceURI,String lName,String qName)
     throws SAXException
      {
      if (qName.equalsIgnoreCase("profile"))
         {
         // A profile with steps is checked against its own values. The rate and size checks run
         // only when those fields are not -1.
         if (current.getSize() > 0)
            {
            start = current.getStart();
            end = current.getEnd();
            if (start != current.getStart() || end != current.getEnd())
               {
               throw new SAXException("Attributes \"start\" or \"end\" for " +
                  "\"profile\" don't match those of " + 
                  "\"step\" elements");
               }
            if (rate != -1 && rate != current.getAverageRate())
               {
               throw new SAXException("Attribute \"rate\" for " +
                  "\"profile\" doesn't match average of " + 
                  "\"step\" elements");
               }
            if (size != -1 && size != current.getVolume())
               {
               throw new SAXException("Attribute \"size\" for " +
                  "\"profile\" doesn't match total of " + 
                  "\"step\" elements");
               }
            }
         else 
            {
            if (start == -1 || end == -1)
               {
               throw new SAXException("Either attributes \"start\" and " +
                  "\"end\" or sub-elements \"step\" must exist for element type "
+                  "\"profile\"");
               }
            if (rate == -1)
               {
               if (size == -1)
                  {
                  throw new SAXException("Either attributes \"rate\" or " +
                     "\"size\" must exist for element type "
+                     "\"profile\" without sub-elements \"step\"");
                  }
               // The rate is derived as size divided by the span: a size of 1000 from 0 to 10
               // gives 100. Both operands are double and long, so the division is done in double.
               rate = size / (end-start);
               }
            // Without steps, the profile becomes a single step: the rate from start until end,
            // then zero.
            current.setRate(start, rate);
            current.setRate(end, 0);
	      }
         // A reqid outside 1..profiles.length is reported as an IllegalStateException rather than
         // a SAXException.
         if (currentreqid < 0 || currentreqid >= profiles.length) 
            {
            throw new IllegalStateException("GLPK solver returned tjob "
             + "index out of bounds");
            }
         profiles[currentreqid] = current;
         // Cleared so that the next profile starts from a fresh object.
         current = null;
         }
      }
   }
