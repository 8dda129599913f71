/*
 * Fetches weather reports over the network for one or several cities, parses the line-based reply
 * into Meteo objects, and packs them into a compact string record kept in the Storeable under
 * "fcasts". intFetch reads the reply one line at a time and passes each line to parseGlobal,
 * parseGeneral, parseCurrent and then parseForecast, so the current report is parsed before the
 * forecasts, which take their dates from it. save() builds a length-prefixed record, and
 * parseStr() reads it back through the same parse methods. The store, network, app, last error and
 * message fields are static and shared by every instance.
 */
package com.pririlio.common;

import com.pririlio.port.Appable;
import com.pririlio.port.Loggable;
import com.pririlio.port.Netable;
import com.pririlio.port.Storeable;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Forecast {
 private static final int lDate=1;
 private static final int lIcon=1;
 private static final int lTemp=2;
 private static final int lTime=2;
 private static final int lHex=2;
 private static final int lPrec=3;
 
 /**
  * Set when a network general line whose kind letter is 'c' or later has 'y' as its sixth
  * character.
  */
 public boolean new_version;
 
 /**
  * Taken from the app of the first Forecast constructed and then kept.
  */
 private static Storeable sto=null;
 private static Netable net=null;
 private static Loggable log=null;
 private static String dbname="fcasts";
 private static String error=null;
 private static String msg_md5=null;
 private static String msg_txt=null;
 /**
  * Query prefix chosen by fetch: index 0 for fixed city coordinates, 1 for GPS, 2 for cell id, 3
  * for no position.
  */
 private static final String[] preq={"","c","d","e"};
 /**
  * Overwritten by every constructor, and read by the static fetchAll/intFetch, so at least one
  * Forecast must be constructed before fetching.
  */
 private static Appable app=null;
 /**
  * True only after a network general line is parsed; while it is false, save() returns the loaded
  * string unchanged.
  */
 private boolean fetched;
 private String parsed;
 private Meteo current;
 private Vector fc_day,fc_night;
 private City city;
 private boolean valid;
 private int status;
 /**
  * Starts at 1; 2 adds UV index, sunrise and sunset fields, and 3 also allows '_'-prefixed text
  * ending in '@'.
  */
 private int format;
 /**
  * True when the general block came from a stored 'A'-'C' record, so parseCurrent takes its time
  * from intdate instead of from now.
  */
 private boolean internal;
 private String general;
 private Date intdate;
 private int forecastcnt;
 
 public Forecast(Appable ap,City cy){
  app=ap;
  if(sto==null){
   sto=app.getStore();
  }
  if(net==null) net=app.getNet();
  city=cy;
  valid=false;
  status=0;
  general=null;
  fetched=false;
  internal=false;
  format=1;
  new_version=false;
  parsed=null;
 }
 
 public static String lastError(){return error;}
 
 /**
  * Lengths and counts are one character offset from '!'; past 0x5d they go on beyond '~', which a
  * string record keeps. int2code writes a space for a negative value.
  */
 private int code2int(String st,int p){return st.charAt(p)-'!';}
 private char int2code(int inp){return (inp>=0)?(char)(inp+'!'):' ';}
 
 public Forecast(Appable ap,City cy,int id){
  this(ap,cy);
  parseStr(sto.getRecord(dbname,id));
 }
  
 public Forecast(Appable ap,City cy,String dt){
  this(ap,cy);
  parseStr(dt);
 }
  
 /**
  * Record layout: a length char and the general block, a length char and the current block, a
  * count char, then for each forecast a length char and its day+night text. For example, a
  * 10-character block gets the prefix '+' (33+10=43).
  */
 private void parseStr(String st){
  int pos;
  clear();
  if(st!=null){
   parsed=st;
   // A leading space is what save() writes for an invalid forecast; such a record leaves this
   // object cleared.
   if(st.charAt(0)!=' '){
    pos=0;
    int len=code2int(st,pos++);
    parseGeneral(st.substring(pos));
    pos+=len;
    len=code2int(st,pos++);
    parseCurrent(st.substring(pos));
    pos+=len;
    int fcs=code2int(st,pos++);
    // Never reads more forecast blocks than the general block declared.
    if(fcs>forecastcnt) fcs=forecastcnt;
    for(int i=0;i<fcs;i++){
     len=code2int(st,pos++);
     parseForecast(st.substring(pos));
     pos+=len;
    }
   }
  }
 }
 
 /**
  * Only lines starting at 'e' or later are used: the second char sets the data source, chars 4-11
  * are the message hash, and the text runs from index 12 to the first '<'. A message whose hash
  * starts with Prefs.msgmd5 is dropped.
  */
 private void parseGlobal(String st){
  if(st!=null&&st.charAt(0)>='e'){
   Prefs.datasource=st.charAt(1);
   msg_txt=msg_md5=null;
   if(st.length()>12){
    msg_md5=new String(st.substring(4,12));
    int pos=st.indexOf('<',11);
    if(-1!=pos) msg_txt=new String(st.substring(12,pos));
    if(msg_md5!=null&&msg_txt!=null&&msg_txt.length()>2&&msg_md5.startsWith(Prefs.msgmd5)){
     msg_txt=msg_md5=null;
    }
   }
  }
 }

 public static String getMsgTxt(){return msg_txt;}
 public static String getMsgMD5(){return msg_md5;}
    
 /**
  * Returns null when nothing was fetched and no record was loaded.
  */
 public String save(){
  if(fetched){
   StringBuffer ret=new StringBuffer();
   if(valid){
    ret.append(int2code(general.length()));
    ret.append(general);
    String cur=current.toString();
    ret.append(int2code(cur.length()));
    ret.append(cur);
    // When the day and night lists differ in size, a count of 0 is written and no forecasts are
    // saved.
    if(fc_day.size()==fc_night.size()){
     ret.append(int2code(fc_day.size()));
     for(int i=0;i<fc_day.size();i++){
      String tmp=new String(
       ((Meteo)(fc_day.elementAt(i))).toString()+
       ((Meteo)(fc_night.elementAt(i))).toString());
      ret.append(int2code(tmp.length()));
      ret.append(tmp);
     }
    }else ret.append(int2code(0));
   }else ret.append(' ');
   return ret.toString();
  } else return parsed;
 }
 
 public boolean  store(int pos){
  String tmp=save();
  // Nothing is written when save() gives null, yet the method still returns true.
  if(tmp!=null) sto.setRecord(dbname,pos,tmp);
  return true;
 }
 
 /**
  * 'a'-'z' map to 0-25 and 'A'-'Z' map to 26-51; any other char gives -1.
  */
 private int pIcon(String st){
  char c=st.charAt(0);
  if(c>='a'&&c<='z') return c-'a';
  if(c>='A'&&c<='Z') return (c-'A')+26;
  return -1;
 }

 private boolean isHexDigit(char first){
  return ((first>='0'&&first<='9')||
   (first>='a'&&first<='f')||
   (first>='A'&&first<='F'));
 }
   
  /**
   * Two hex digits offset by 0x50, so "5A" gives 10 and "4B" gives -5; a non-hex pair gives 0.
   */
  private int pTemp(String in){
  int ret=0;
  if(isHexDigit(in.charAt(0))&&isHexDigit(in.charAt(1))){
   ret=(Integer.parseInt(in.substring(0,2),16))-0x50;
  }
  return ret;
 }
 
 private int pWind(String in){
  int ret=0;
  if(isHexDigit(in.charAt(0))){
   ret=(Integer.parseInt(in.substring(0,1),16));
  }
  return ret;
 }

 private int pHex(String in){
  int ret=0;
  if(isHexDigit(in.charAt(0))&&isHexDigit(in.charAt(1))){
   ret=(Integer.parseInt(in.substring(0,2),16));
  }
  return ret;
 }

 /**
  * Three hex digits, giving 0 to 4095.
  */
 private int pPrec(String in){
  int ret=0;
  if(isHexDigit(in.charAt(0))&&isHexDigit(in.charAt(1))&&isHexDigit(in.charAt(2))){
   ret=(Integer.parseInt(in.substring(0,3),16));
  }
  return ret;
 }
 
 private int pDate(String in){return Dst.decodeDay(in.charAt(0));}
 /**
  * The first char counts hours and the second counts 5-minute steps, so "mg" gives 12*60+6*5=750
  * minutes.
  */
 private int pTime(String in){return (in.charAt(0)-'a')*60+(in.charAt(1)-'a')*5;}

 public City getCity(){return city;}

 public boolean fetch(){
  int type=0; //0=city coordinates 1=gps 2=cell id 3=no position
  String poss=null;
  city.prepareFetch();
  String cell=null;
  if(app!=null) cell=app.getCell().getCellId();
  String cid=null; if(cell!=null) cid=new String("&cid="+cell);
  if(city.isCurrLoc()){
   if(city.isGPS()){
    type=1; 
    poss=new String(city.getLat()+","+city.getLon());
   }else if(cell!=null){
    type=2;
    poss=new String(cell+",0");
   }else{
    type=3;
    poss=new String("0,0");
   }
  }else{
   poss=new String(city.getLat()+","+city.getLon());
  }
  // For example, a GPS location with no cell id sends "c<lat>,<lon>&cid=x".
  return intFetch(preq[type]+((poss==null)?"":poss)+((cid==null)?"&cid=x":cid));
 }
  
 /**
  * Entry 0 is always queried, even when disabled; intFetch makes the same choice, so reply blocks
  * line up with the entries.
  */
 public static boolean fetchAll(Vector fcasts){
  StringBuffer stb=new StringBuffer();
  String cell=null; if(app!=null) cell=app.getCell().getCellId();
  String cid=null; if(cell!=null) cid=new String("&cid="+cell);
  for(int i=0;i<fcasts.size();i++){
   City city=((Forecast)(fcasts.elementAt(i))).getCity();
   if((i==0)||(city.isEnabled())){
    String poss=null;
    int type=0;
    city.prepareFetch();
    if(city.isCurrLoc()){
     if(city.isGPS()){
      type=1; 
      poss=new String(city.getLat()+","+city.getLon());
     }else if(cell!=null){
      type=2;
      poss=new String(cell+",0");
     }else{
      type=3;
      poss=new String("0,0");
     }
    }else{
     poss=new String(city.getLat()+","+city.getLon());
    }
    stb.append(new String(";"+preq[type]+((poss==null)?"0,0":poss)));
   }
  }
  stb.append((cid==null)?"&cid=x":cid);
  // Drops the leading ';' so the query starts with the first location.
  return intFetch(stb.toString().substring(1),fcasts);
 }
  
 public void clear(){
  valid=false;
  if(fc_day!=null) fc_day.removeAllElements();
  if(fc_night!=null) fc_night.removeAllElements();
  current=null; 
  general=null;
  parsed=null;
 }

 public Meteo getCurrent(){
  return (valid)?current:null;
 }

 public Meteo getDayForecast(int nr){
  if(valid) return (nr>=fc_day.size())?null:((Meteo)fc_day.elementAt(nr));
  return null;
 }

 public Meteo getNightForecast(int nr){
  if(valid) return (nr>=fc_day.size())?null:((Meteo)fc_night.elementAt(nr));
  return null;
 }
 
 public boolean isValid(){return valid;}

 /**
  * Reads the decimal digits before the first 'L'; gives 0 if there is no 'L' or it is the first
  * char.
  */
 private long parseLongHex(String in){
  int pos=in.indexOf('L',0);
  if(pos<=0) return 0;
  return Long.parseLong(in.substring(0,pos));
 }
 
 private String printLongHex(long in){
  return Long.toString(in)+"L";
 }
 
 /**
  * Returns the forecast count (decoded date char minus 1), or -1 when the line is neither a
  * network ('a'-'f' followed by '0') nor a stored ('A'-'C') general block.
  */
 private int parseGeneral(String st){
  int pos=0;
  int ret=-1;
  forecastcnt=0;
  
  // 'a' and 'c' leave format as it was.
  if(st.charAt(0)=='b') format=2;
  if(st.charAt(0)=='d'||st.charAt(0)=='e'||st.charAt(0)=='f') format=3;
  
  if(st.charAt(0)>='a'&&st.charAt(0)<='f'){
   internal=false;
   if(st.charAt(pos+1)=='0'){
    int tmp=pTime(st.substring(pos+=2));
    Calendar cal=Calendar.getInstance();
    // Local minus server minutes, rounded to the nearest half hour and wrapped into ±12 hours.
    // Example: local 14:10 (850) and server 12:00 (720) give 130, then 145/30=4, then 120. An
    // offset of -1380 wraps to 60.
    int now=cal.get(Calendar.HOUR_OF_DAY)*60+cal.get(Calendar.MINUTE)-tmp;
    now=((now<0)?-15:15)+now;
    now/=30; now*=30;
    if(now<0&&now<-60*12) now=1440+now;
    if(now>0&&now>60*12) now=now-1440;
    // A change of the computed offset invalidates Prefs before the new value is stored.
    if(Prefs.gmtshift!=now) Prefs.invalidate();
    Prefs.gmtshift=now;
    pos+=2;

    char icon=st.charAt(pos);
    tmp=pDate(st.substring(pos++));
    ret=tmp-1;
    forecastcnt=ret;
    if(st.charAt(0)>='c'&&st.charAt(pos)=='y') new_version=true;
    pos++;
    // The saved general block is rewritten as 'A', 'B' or 'C' (the format) plus the icon, so
    // reloading takes the stored branch.
    general=new String(((format>=3)?"C":(format==2)?"B":"A")+icon);
    status=1;
    // Anything after a ':' at index 6 is passed to the city as its own data.
    if(st.length()>7&&st.charAt(pos)==':'&&city!=null) city.parseStr(st.substring(7),2);
    
    fetched=true;
   }
  }
  
  // Stored block: a format letter, the date char, then the decimal timestamp and 'L' that
  // parseCurrent appended when the block was fetched.
  if(st.charAt(0)>='A'&&st.charAt(0)<='C'){
   if(st.charAt(0)=='B') format=2;
   if(st.charAt(0)=='C') format=3;
   internal=true;
   int tmp=pDate(st.substring(pos+=lDate));
   ret=tmp-1;
   forecastcnt=ret;
   String mid=st.substring(pos+=lDate);
   intdate=new Date(parseLongHex(mid));
   int end=st.indexOf('L',pos);
   if(end>0) pos=end+1;
   status=1;
  }
  
  // The lists are replaced only when there is at least one forecast.
  if(forecastcnt>0){
   fc_day=new Vector(forecastcnt);
   fc_night=new Vector(forecastcnt);
  }
  
  return ret;
 }
 
 /**
  * Fixed-width fields: time 2, temp 2, pressure 2, trend 1 raw char, rh 2, icon 1, humidity 2,
  * wind speed 2, direction 1, precipitation 3 (18 chars). Format 2 adds UV, rise and set (24
  * chars), and format 3 may add text.
  */
 private boolean parseCurrent(String st){
  int pos=0;
  String ttext=null;
  Date trise=new Date(),tset=new Date();
  int time=pTime(st.substring(pos));
  Date ttime;
  pos+=lTime;
  if(!internal){
   ttime=new Date(); 
   ttime.setTime(ttime.getTime()-(((long)time)*60*1000));
   // The observation time is appended to general, so a saved record keeps the absolute time
   // instead of "minutes ago".
   general=new String(general+printLongHex(ttime.getTime()));
  }else{
   ttime=new Date(intdate.getTime());
  }
  int temp=pTemp(st.substring(pos));
  pos+=lTemp;
  int pres=pHex(st.substring(pos));
  pos+=lHex;
  int trnd=st.charAt(pos);
  pos++;
  int rh=pTemp(st.substring(pos));
  pos+=lTemp;
  int icon=pIcon(st.substring(pos));
  pos++;
  int hum=pHex(st.substring(pos));
  pos+=lHex;
  int wsp=pHex(st.substring(pos));
  pos+=lHex;
  int wdir=pWind(st.substring(pos));
  pos++;
  int prec=pPrec(st.substring(pos));
  pos+=lPrec;
  
  int uvind=0;
  if(format>1){
   uvind=pHex(st.substring(pos));
   pos+=lHex;
   int tmp=pTime(st.substring(pos));
   pos+=lTime;
   trise.setTime((long)tmp*60*1000);
   tmp=pTime(st.substring(pos));
   pos+=lTime;
   tset.setTime((long)tmp*60*1000);
   if(format>2&&st.length()>pos&&st.substring(pos).charAt(0)=='_'){
    pos++;
    int len=st.indexOf('@',pos);
    // Index 25 is where the text starts once the 24 fixed chars and the '_' are consumed.
    ttext=new String(st.substring(25,len));
    pos+=ttext.length()+1;
   }
  }

  current=new Meteo(ttime,icon,wsp,wdir,prec,false,temp,pres,trnd,rh,hum,st.substring(0,pos),uvind,trise,tset);
  if(ttext!=null) current.setText(ttext);
  // The report becomes valid only when a general block set status 1 just before.
  if(status==1){status=2; valid=true;}
  return true;
 }
 
 /**
  * The first char is the day offset ('1' for 0). The day half is 2 chars of header, 8 of
  * temperatures and rh, 1 icon, 2 wind speed, 1 direction, 3 precipitation, 2 humidity, plus UV
  * and text as the format allows. The night half that follows uses the same layout.
  */
 private boolean parseForecast(String st){
  int pos=0;
  String text=null,ntext=null;
  long cc=st.charAt(pos)-'1';
  // the day offset is followed by one unused character
  pos+=2;
  int dtemp=pTemp(st.substring(pos));
  pos+=lTemp;
  int ntemp=pTemp(st.substring(pos));
  pos+=lTemp;
  int drh=pTemp(st.substring(pos));
  pos+=lTemp;
  int nrh=pTemp(st.substring(pos));
  pos+=lTemp;
  int dicon=pIcon(st.substring(pos));
  pos++;
  int dwsp=pHex(st.substring(pos));
  pos+=lHex;
  int dwdir=pWind(st.substring(pos));
  pos++;
  int dpc=pPrec(st.substring(pos));
  pos+=lPrec;
  int dhum=pHex(st.substring(pos));
  pos+=lHex;

  int duvind=0;
  if(format>1){
   duvind=pHex(st.substring(pos));
   pos+=lHex;
  }
 
  if(format>2&&st.substring(pos).charAt(0)=='_'){
   pos++;
   int len=st.indexOf('@',pos);
   text=new String(st.substring(pos,len++));
   pos+=text.length()+1;
  }

  Date dd; 
  if(current!=null&&current.time!=null){
   dd=new Date(current.time.getTime());
  }else{
   dd=new Date();
  }
  
  // Date is the current report's time plus cc days plus 10 minutes; for example '3' gives two days
  // and ten minutes later.
  dd.setTime(dd.getTime()+(cc*86400000l)+(10l*60l*1000l));

  Meteo mmd=new Meteo(dd,dicon,dwsp,dwdir,dpc,true,dtemp,ntemp,drh,nrh,dhum,st.substring(0,pos),duvind,null,null);
  if(text!=null) mmd.setText(text);
  fc_day.addElement(mmd);
  
  // The night Meteo keeps only its own half of the raw text, starting here.
  int spos=pos;

  ntemp=pTemp(st.substring(pos));
  pos+=lTemp;
  dtemp=pTemp(st.substring(pos));
  pos+=lTemp;
  nrh=pTemp(st.substring(pos));
  pos+=lTemp;
  drh=pTemp(st.substring(pos));
  pos+=lTemp;
  dicon=pIcon(st.substring(pos)); 
  pos++;
  dwsp=pHex(st.substring(pos));
  pos+=lHex;
  dwdir=pWind(st.substring(pos));
  pos++;
  dpc=pPrec(st.substring(pos));
  pos+=lPrec;
  dhum=pHex(st.substring(pos));
  pos+=lHex;

  int nuvind=0;
  if(format>1){
   nuvind=pHex(st.substring(pos));
   pos+=lHex;
  }  

  if(format>2&&st.length()>pos&&st.substring(pos).charAt(0)=='_'){
   pos++;
   int len=st.indexOf('@',pos);
   ntext=new String(st.substring(pos,len++));
   pos+=ntext.length()+1;
  }

  dd=new Date(current.time.getTime());
  dd.setTime(dd.getTime()+(cc*86400000l)+(10l*60l*1000l));

  Meteo mm;
  fc_night.addElement(mm=new Meteo(dd,dicon,dwsp,dwdir,dpc,true,ntemp,dtemp,nrh,drh,dhum,st.substring(spos,pos),nuvind,null,null));
  if(ntext!=null) mm.setText(ntext);
  
  return true;
 }

 public static void setLog(Loggable lg){log=lg;}
 
 private boolean intFetch(String q){return intFetch(q,null,this);}
 private static boolean intFetch(String q,Vector fcs){return intFetch(q,fcs,null);}

 /**
  * With fcs null, every line goes to fc. Otherwise blocks go to successive enabled entries of fcs,
  * starting with entry 0.
  */
 private static boolean intFetch(String q,Vector fcs,Forecast fc){
  StringBuffer b=new StringBuffer();
  boolean ret=true;
  boolean single=false;
  int fcnt=0;
  int nn=0;
  int fcntpre=0;
  
  error=null;
  if(fcs==null) single=true;

  String inf=app.getProperty("MIDlet-Info-URL");
  String ver=app.getProperty("MIDlet-Version");
 
  String url;
  String gEnabled="";
  
  if(Prefs.rim){  	  
	  if(Prefs.bbmds){  	
		  gEnabled=";deviceside=false";  
	  }else{
		  gEnabled=";deviceside=true";  
	  }
  }

  // The query is appended to the app's info URL; on RIM devices a deviceside suffix picks the
  // connection route.
  url=new String(inf+"wth.g?v=6&r="+ver+"&ll="+q+gEnabled);
  
  try{
   net.connect(url);
   InputStream is=net.getInputStream();
   
   // Reads at most 4096 chars, newlines included. Mode 10 is the global line, 0 general, 1
   // current, 2 forecasts, and 3 means every entry is filled.
   int len=4096,mode=10 /* global */,l=0;
   // Each byte becomes one char with no charset decoding.
   for(int i=0;(i=is.read())!=-1&&l<len&&ret==true;){
	char a=(char)i;
    if(a!='\n'){
     if(mode==10){
      b.append(a);
     }else{
      if(mode==0){
       b.append(a);
      }else{
       if(mode==1){
        b.append(a);
       }else if(mode==2){
        b.append(a);
       }else{
        if('\r'!=a) ret=false;
        break;
       }
      }
     }
    }else{
     // A line is handled only when its '\n' arrives, so a final line with no newline is never
     // parsed.
     if(mode==10){
      if(single) fc.parseGlobal(b.toString()); else ((Forecast)fcs.elementAt(nn)).parseGlobal(b.toString());
      b=new StringBuffer();
      mode=0;
     }else{
      if(mode==0){
       if(single){fc.clear();fcntpre=fc.parseGeneral(b.toString());} 
        else {((Forecast)fcs.elementAt(nn)).clear(); fcntpre=((Forecast)fcs.elementAt(nn)).parseGeneral(b.toString());}
       b=new StringBuffer();
       // A general line that yields -1 keeps mode 0, so the next line is tried as a general block.
       if(fcntpre>=0) mode++;
      }else{
       if(mode==1){
        if(single) fc.parseCurrent(b.toString()); else ((Forecast)fcs.elementAt(nn)).parseCurrent(b.toString());
        b=new StringBuffer();
        mode++;
       }else{
        if(mode==2){
         boolean rv;
         if(single) rv=fc.parseForecast(b.toString()); else rv=((Forecast)fcs.elementAt(nn)).parseForecast(b.toString());
         if(rv) fcnt++;
         b=new StringBuffer();
         // In single mode, mode stays 2, and every remaining line is parsed as a forecast.
         if(!single){
          if(fcnt==fcntpre){
           fcnt=0; 
           mode=0;
           fcntpre=0;
           // Skips disabled cities, matching the choice made in fetchAll.
           do{nn++;}while(nn<fcs.size()&&!((Forecast)fcs.elementAt(nn)).getCity().isEnabled());
           if(nn>=fcs.size()) mode=3;
          }
         }
        }else{
         // After the last entry, only a '\r' may follow; anything else, including another '\n',
         // makes the fetch return false.
         if('\r'!=a) ret=false;
         break;
        }
       }
      }
     }
    }
    l++;
   }
   if(is!=null) is.close();
   net.disconnect();
  }catch(Exception e){error=new String(e.toString());ret=false;}

  return ret;
 }
 
 /**
  * Needs at least five forecasts and writes the first five to records 1 to 5.
  */
 public static void saveForecasts(Vector fcasts){
  int j;
  for(j=0;j<5;j++) ((Forecast)(fcasts.elementAt(j))).store(j+1);
 }

}
