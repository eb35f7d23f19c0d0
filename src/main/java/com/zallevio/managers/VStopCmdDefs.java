/*
 * Builds the stop-level command menu from a '0'/'1' flag string, with one character per command
 * position and its own tables in place of the Constants ones. getCmdDefs reads the profile value
 * STOPCMDS into the shared static field, which toShowField and toShowOption then read, so it must
 * run first. InitCmds rebuilds that string and, for each enabled position, combines the entries at
 * the same index of the four tables below into a VCmd.
 */
package com.zallevio.managers;

import android.app.Activity;

import com.zallevio.activities.ActionList;
import com.zallevio.activities.ItemEditList;
import com.zallevio.activities.TakePicture;
import com.zallevio.dialogs.SelectMessages;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.models.VCmd;
import com.zallevio.ui.R;
import com.zallevio.utils.Constants;
import com.zallevio.view.VLabel;

import java.util.ArrayList;
import java.util.List;

public class VStopCmdDefs {
 
 private static String stopCmds;
 
 /**
  * The four tables are parallel: index i of each describes command position i, so they must keep
  * the same length and order.
  */
 private final static int[] cmdIds = {22,
  23,
  24, 
  28,
  25,
  17};

 private final static int[] cmdNames = {R.string.act_process,
  R.string.act_items,
  R.string.act_setasnext,
  R.string.act_message,
  R.string.act_forms,
  R.string.act_picture
 };  

 private final static int[] cmdIcons = {R.drawable.m4process,  
  R.drawable.m4viewitem,
  R.drawable.m4setnext,
  R.drawable.m4mail2,
  R.drawable.m4form2,
  R.drawable.m4camera
 };  
 
 /**
  * Positions 2 and 4 have no activity class and pass null to VCmd.
  */
 private final static Class[] cmds = {ActionList.class,
  ItemEditList.class,
  null, 
  SelectMessages.class,
  null,
  TakePicture.class
 };         
 
 public synchronized static String getCmdDefs() {
  // Default is all six positions enabled, and it is kept if the profile read throws.
  stopCmds = "111111";
  try {
   String s = M4Profile.getData("STOPCMDS");
   if(s != null) {
    StringBuffer sb = new StringBuffer(s);
    int count = sb.length();
    // Padding with '1' fills missing trailing positions, e.g. "0" becomes "011111"; longer strings
    // are kept as they are.
    if(count < Constants.MAX_CMDS) {
     String appendStr = "111111".substring(count);
     sb.append(appendStr);
    }
    stopCmds = sb.toString();
   }
  }
  catch(Exception e) {
  }

  // Either product flag reduces the menu to position 1 alone.
  if (M4Flag.isOmni())
   stopCmds = "010000";

  if (M4Flag.isCVSRetail())
    stopCmds = "010000";
  
  return stopCmds;
 }
 
 public synchronized static boolean toShowField(int i) {   //i start from zero
  return (stopCmds.charAt(i) == '1'); 
 }
 
 public synchronized static boolean toShowOption(int i, char c) {     //i start from zero
  return (stopCmds.charAt(i) == c); 
 }

 public synchronized static List<VCmd> InitCmds(Activity act) {
  String StopCmdDefs = VStopCmdDefs.getCmdDefs();
  int cmdDefsNum = StopCmdDefs.length();   
  
  // Stays null when nothing is enabled.
  List<VCmd> lstCmds = null;
  
  VCmd vCmd = null;
  for(int i=0; i<cmdDefsNum; i++) {
   if( VStopCmdDefs.toShowField(i)) {
    
    String name = null;
         
    switch (i)
    {
     case 0:
      name =  act.getString(cmdNames[i]);
      vCmd = new VCmd(cmdIds[i],
        name,
        cmdIcons[i],
        cmds[i]);
      
      break;
                 
     case 1:
      name =  act.getString(cmdNames[i]);
      
      // A configured label for stop items replaces the resource string, as the forms label does in
      // case 4.
      String m4pName = VLabel.getLabel("stop", "items");
      if (m4pName != null)
       name = m4pName;
      vCmd = new VCmd(cmdIds[i],
        name,
        cmdIcons[i],
        cmds[i]);
      
      break;
     case 2:
      name =  act.getString(cmdNames[i]);
      vCmd = new VCmd(cmdIds[i],
        name,
        cmdIcons[i],
        cmds[i]);
      
      break;     
     case 3:
      name =  act.getString(cmdNames[i]);
      vCmd = new VCmd(cmdIds[i],
        name,
        cmdIcons[i],
        cmds[i]);
      
      break;     
     case 4:
      name =  act.getString(cmdNames[i]);
   
      String m4pName1 = VLabel.getLabel("main", "forms");
      if (m4pName1 != null)
       name = m4pName1;
      vCmd = new VCmd(cmdIds[i],
        name,
        cmdIcons[i],
        cmds[i]);
      
      break;
     case 5:
      name =  act.getString(cmdNames[i]);
   
      vCmd = new VCmd(cmdIds[i],
        name,
        cmdIcons[i],
        cmds[i]);
      
      break;
     // Positions from 6 upward, reachable only through a longer profile string, add nothing.
     default:
      vCmd = null;
      break;
    }    
    if(vCmd != null) {
     
     if(lstCmds == null)
        lstCmds = new ArrayList<VCmd>();
     lstCmds.add(vCmd);
    }
   } 
  }
  
  return lstCmds;
 }
 
}
