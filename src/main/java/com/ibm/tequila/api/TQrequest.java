package com.ibm.tequila.api;

import com.ibm.tequila.common.DictItem;
import com.ibm.tequila.common.TQconstants;

import java.util.Vector;

public class TQrequest extends DictItem {

  public TQrequest() {
    // This object becomes the "request" list of a fresh, empty root item.
    super((new DictItem("", "")).getList("request"));
  }

  public int addURI(String inURI) {
    int retVal = TQconstants.TQ_OK;
    String srvName = null;
    String famName = null;
    String usrName = "";
    Vector<DictItem> partsList = new Vector<DictItem>();

    if (inURI != null) {
      if (inURI.startsWith("ddp://")) {
        int qPos = inURI.indexOf("?");
        if (qPos > 7) {
          srvName = inURI.substring(6, qPos);
          String parms = inURI.substring(qPos+1);
          String[] parts = DictItem.toList(parms, '&');
          for (int ii = 0; ii < parts.length; ii++) {
            int eqPos = parts[ii].indexOf('=');
            // Parameters with no '=' or with an empty key are skipped.
            if (eqPos > 0) {
              String key = parts[ii].substring(0, eqPos);
              String val = parts[ii].substring(eqPos+1);
              // Keys match regardless of case, and a later family or userid overwrites an earlier
              // one.
              if (key.equalsIgnoreCase("family")) {
                famName = val;
              } else if (key.equalsIgnoreCase("userid")) {
                usrName = val;
              } else {
                partsList.addElement(new DictItem(key.trim(), val));
              }
            }
          }
        }
      }
    }
    if (srvName == null) {
      retVal = TQconstants.TQ_ERROR_NO_SERVER_NAME;
    } else if (famName == null) {
      retVal = TQconstants.TQ_ERROR_NO_FAMILY_TAG;
    } else {
      DictItem oneItem;
      DictItem curRequest = super.getItem(srvName+'&'+famName+'&'+usrName);
      DictItem curItem = curRequest;
      // Order matters: a parameter applies to the request item until the first get, and after that
      // to the latest get item.
      for (int ii = 0; ii < partsList.size(); ii++) {
        oneItem = partsList.elementAt(ii);
        if (oneItem.getKey().equalsIgnoreCase("get")) {
          curItem = curRequest.getList("get").getItem(oneItem.getVal());
        } else {
          curItem.setVal(oneItem.getKey(), oneItem.getVal());
        }
      }
    }
    return retVal;
  }

  public int getRequestCount() {
    return super.getItemCount();
  }

  public TQrequest getRequestItem(int index) {
    DictItem oneItem = super.getItem(index);
    if (oneItem == null) {
      return null;
    } else {
      TQrequest oneRequest = new TQrequest();
      oneRequest.addItem(oneItem);
      return oneRequest;
    }
  }

  public String getServerURL() {
    String server = parseRequestTag(0);
    return (server.length() == 0) ? "" : "http://"+server;
  }

  public String getFamilyName() {
    return parseRequestTag(1);
  }

  public String getUserID() {
    return parseRequestTag(2);
  }

  private String parseRequestTag(int index) {
    String[] parts;
    if (super.getItemCount() > 0) {
      // The tag splits on '&' into server, family and user ID; a missing part yields "".
      parts = DictItem.toList(super.getItem(0).getVal(), '&');
      if (parts.length > index) return parts[index];
    }
    return "";
  }

  public DictItem getGetList() {
    // A request with no items returns the get list of a throwaway empty root.
    DictItem rootItem = (super.getItemCount() == 0) ? new DictItem("", "") : super.getItem(0);
    return rootItem.getList("get");
  }

  public DictItem getTicketList() {
    DictItem getList = getGetList();

    // The list starts with this object's own non-empty tkt value, followed by each get item's
    // non-empty tkt; for example, own "t0" with get tickets "t1" and "" gives t0, t1.
    DictItem outList = (new DictItem("", "")).getList("tkt");
    String oneTkt = getVal("tkt");
    int ii = 0;
    do {
      if (oneTkt.length() > 0) outList.addItem(new DictItem("tkt", oneTkt));
      // Null after the last get item ends the loop, so the own ticket is checked even when the
      // list is empty.
      oneTkt = (ii >= getList.getItemCount()) ? null : getList.getItem(ii++).getVal("tkt");
    } while (oneTkt != null);
    return outList;
  }
}
