/*
 * Reports platform requests, SMS and sound as unsupported: each prints the feature name followed
 * by "not supported" through FM.print, and the boolean ones return false.
 */
package unnamed;

import survol.FM.FM;

public class Platform
{
     public static String empty = "";
     public static boolean requestPlatform(String urlString)
     {
         notSupported("platformRequest()");
         return false;
     }
     private static void notSupported(String r)
     {
         FM.print(r + " not supported");
     }
     public static boolean sendSms(String to, String body)
     {
         notSupported("send SMS");
         return false;
     }
     public static void playSound(String url)
    {
        notSupported("playSound()");
    }
    public Platform()
    {
    }
}
