/*
 * Declares an empty public class with no fields or methods.
 */
package xml;

public class Factory
   {
   }
