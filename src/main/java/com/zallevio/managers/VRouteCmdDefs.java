/*
 * Builds the route-level command menu from a string of '0'/'1' flags, with one character per
 * command position. getCmdDefs builds that string from the profile value ROUTECMDS and the product
 * flags, and stores it in the shared static field. toShowField and toShowOption read the stored
 * string, so getCmdDefs must run before them. InitCmds calls getCmdDefs itself, then turns each
 * enabled position into a VCmd using the parallel Constants tables.
 */
package com.zallevio.managers;

import android.app.Activity;

import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.models.VCmd;
import com.zallevio.utils.Constants;
import com.zallevio.view.VLabel;

import java.util.ArrayList;
import java.util.List;

public class VRouteCmdDefs {
 
 private static String routeCmds;

 public synchronized static String getCmdDefs() {
  // Default is all six positions enabled, and it stays in force if the profile read throws.
  routeCmds = "111111"; 
  try {
   String s = M4Profile.getData("ROUTECMDS");
   if(s != null) {
    StringBuffer sb = new StringBuffer(s);
    int count = sb.length();
    // A short profile string is padded with '1' to six characters, e.g. "10" becomes "101111", so
    // unlisted commands are shown by default.
    if(count < Constants.MAX_CMDS) {
     String appendStr = "111111".substring(count);
     sb.append(appendStr);
    }
    routeCmds = sb.toString();
   }
  }
  catch(Exception e) {
  }
  
  // Product flags replace the profile value entirely; when both apply, the CVS value wins because
  // it is assigned last.
  if (M4Flag.isOmni())
   routeCmds = "100011";

  if (M4Flag.isCVSRetail())
   routeCmds = "100001";
  
  // Adds a seventh enabled position so the loop in InitCmds reaches case 6.
  if (M4Flag.isCoppel())
   routeCmds = routeCmds.concat("1");
      
  return routeCmds;
 }
 
 /**
  * The index must be below the length of the string built by the last getCmdDefs call.
  */
 public synchronized static boolean toShowField(int i) {   //i start from zero
  return (routeCmds.charAt(i) == '1'); 
 }
 
 public synchronized static boolean toShowOption(int i, char c) {     //i start from zero
  return (routeCmds.charAt(i) == c); 
 }

 public synchronized static List<VCmd> InitCmds(Activity act) {
  String RouteCmdDefs = VRouteCmdDefs.getCmdDefs();
  int cmdDefsNum = RouteCmdDefs.length();   
  
  // Stays null rather than empty when no command is enabled, and callers receive null in that
  // case.
  List<VCmd> lstCmds = null;
  
  VCmd vCmd = null;
  // For example, "100011" yields commands for positions 0, 4 and 5, in that order.
  for(int i=0; i<cmdDefsNum; i++) {
   if( VRouteCmdDefs.toShowField(i)) {
    
    String name = null;
         
    switch (i)
    {
     case 0:
      name =  act.getString(Constants.cmdNames[i]);
      vCmd = new VCmd(Constants.cmdIds[i],
        name,
        Constants.cmdIcons[i],
        Constants.cmds[i]);
      
      break;
     case 1:
      name =  act.getString(Constants.cmdNames[i]);
      vCmd = new VCmd(Constants.cmdIds[i],
        name,
        Constants.cmdIcons[i],
        Constants.cmds[i]);
      
      break;
     case 2:
      name =  act.getString(Constants.cmdNames[i]);
   
      // A configured label for forms replaces the resource string.
      String m4pName = VLabel.getLabel("main", "forms");
      if (m4pName != null)
       name = m4pName;
      vCmd = new VCmd(Constants.cmdIds[i],
        name,
        Constants.cmdIcons[i],
        Constants.cmds[i]);
      
      break;
     case 3:
      name =  act.getString(Constants.cmdNames[i]);
      vCmd = new VCmd(Constants.cmdIds[i],
        name,
        Constants.cmdIcons[i],
        Constants.cmds[i]);
      
      break;
     case 4:
      name =  act.getString(Constants.cmdNames[i]);
      vCmd = new VCmd(Constants.cmdIds[i],
        name,
        Constants.cmdIcons[i],
        Constants.cmds[i]);
      
      break;
     case 5:
      name =  act.getString(Constants.cmdNames[i]);
      vCmd = new VCmd(Constants.cmdIds[i],
        name,
        Constants.cmdIcons[i],
        Constants.cmds[i]);
      
      break;
     case 6:
      name =  act.getString(Constants.cmdNames[i]);
      vCmd = new VCmd(Constants.cmdIds[i],
        name,
        Constants.cmdIcons[i],
        Constants.cmds[i]);
      
      break;
     // Positions beyond 6, which a longer profile string can produce, add no command.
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
