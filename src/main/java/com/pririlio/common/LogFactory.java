/*
 * Holds one Loggable made from the class passed to register(), with its module set to "Weather",
 * and returns that same instance for every getLog call whatever the mode or flags; before a
 * successful register, getLog returns null.
 */
package com.pririlio.common;

import com.pririlio.port.Loggable;

import java.util.Hashtable;

public class LogFactory{
 public final static int ENABLED=0;
 public final static int DISABLED=1;
 public final static int FILE=2;
 
 static Loggable gen;

 static Class cls=null;
 static Hashtable lhs=new Hashtable(); // logger handles

 private LogFactory(){}

 public static Loggable getLog(String mode){return getLog(mode,ENABLED);}
 
 public static Loggable getLog(String mode, int flags){
  Loggable ret=null;
  if(cls!=null&&lhs!=null){
   ret=gen;
  }
  return ret;
 }

 public static Loggable getLog(){return getLog(null);}
 
 /**
  * Classes that are not Loggable are ignored, and instantiation errors are swallowed.
  */
 public static void register(Class clazz){
  try{
   if(Loggable.class.isAssignableFrom(clazz)){
    cls=clazz;
    gen=(Loggable)cls.newInstance();
    if(gen!=null) gen.setModule("Weather");
   }
  }catch(Exception e){}
 }

}
