/*
 * Loads or starts a family list from the profile file, points family "demo" at a local folder and
 * saves the profile, then runs an update request for two files. Progress reports arrive through
 * monitor; afterwards the return code and each file's state and value are printed.
 */
import com.ibm.tequila.api.TQconnection;
import com.ibm.tequila.api.TQfamily;
import com.ibm.tequila.api.TQfamilyList;
import com.ibm.tequila.api.TQrequest;
import com.ibm.tequila.common.TQconstants;
import com.ibm.tequila.common.TQfile;
import com.ibm.tequila.common.TQfileList;

import java.io.File;

/**
 * The library's short example: updates the family "demo" from a Serrano server.
 * Arguments: profile file, family folder, server address (host:port[/path]).
 */
public class TequilaExample extends TQconnection {

  public TequilaExample(TQfamily inFamily) {
    super(inFamily);
  }

  public void monitor(int inState, long inValue) {
    System.out.println("monitor: " + TQconstants.getStatusMsg(inState) + " " + inValue);
  }

  public static void main(String[] args) {
    TQfamilyList families = new TQfamilyList(args[0]);
    // Loading is skipped when the profile file doesn't exist yet, so a first run uses the list as
    // constructed.
    if (new File(args[0]).exists()) {
      families.load();
    }
    families.getFamily("demo").setFamilyDir(args[1]);
    families.save();

    TQrequest request = new TQrequest();
    // The address from args[2] gives host, port and optional path; each get parameter names one
    // file of the family.
    request.addURI("ddp://" + args[2] + "?family=demo&get=a.txt&get=sub/b.txt");
    TequilaExample connection = new TequilaExample(families.getFamily("demo"));
    connection.setTQrequest(request, families);
    int rc = connection.run(TQconstants.TQ_RUN_ACTION_UPDATE);

    System.out.println("rc=" + rc + " " + TQconstants.getStatusMsg(rc));
    TQfileList files = connection.getFamily().getFileList();
    for (int ii = 0; ii < files.getItemCount(); ii++) {
      TQfile oneFile = files.getFileItem(ii);
      System.out.println(TQconstants.getStatusMsg(oneFile.getState()) + oneFile.getVal());
    }
  }
}
