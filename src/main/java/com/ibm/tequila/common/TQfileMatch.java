package com.ibm.tequila.common;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Matches relative file paths against a mask such as "*.txt,dir/a?.log" or ".LOG|XML".
 * Parts are split at ',' and '|'; a part starting with '.' (or every part, when the mask
 * starts with '.') is a name ending, any other part matches the whole path with the
 * wildcards '*' (any run of characters) and '?' (one character). Case is ignored.
 */
public class TQfileMatch {

  private Vector<String>  endings  = new Vector<String>();
  private Vector<Pattern> patterns = new Vector<Pattern>();
  private Vector<String>  prefixes = new Vector<String>();   // text before the first wildcard of each pattern

  public TQfileMatch(String inExpression) {
    String expression = inExpression.replace('\\', '/').replace('|', ',').trim();
    boolean allEndings = expression.startsWith(".");
    String[] parts = DictItem.toList(expression, ',');
    for (int ii = 0; ii < parts.length; ii++) {
      String onePart = parts[ii].startsWith("+") ? parts[ii].substring(1).trim() : parts[ii];
      if (onePart.length() == 0) {
        continue;
      }
      onePart = onePart.toLowerCase();
      if (allEndings || onePart.charAt(0) == '.') {
        endings.addElement(onePart.charAt(0) == '.' ? onePart : '.' + onePart);
      } else {
        StringBuffer regex = new StringBuffer();
        int wildPos = -1;
        for (int jj = 0; jj < onePart.length(); jj++) {
          char oneChar = onePart.charAt(jj);
          if (oneChar == '*' || oneChar == '?') {
            regex.append(oneChar == '*' ? ".*" : ".");
            wildPos = (wildPos < 0) ? jj : wildPos;
          } else {
            regex.append(Pattern.quote(String.valueOf(oneChar)));
          }
        }
        patterns.addElement(Pattern.compile(regex.toString(), Pattern.DOTALL));
        prefixes.addElement(wildPos < 0 ? onePart : onePart.substring(0, wildPos));
      }
    }
  }

  // true when the relative path of a file matches one part of the mask
  public boolean checkMatch(String inPath) {
    if (endings.size() == 0 && patterns.size() == 0) {
      return true;
    }
    String chkPath = inPath.replace('\\', '/').toLowerCase();
    for (int ii = 0; ii < endings.size(); ii++) {
      if (chkPath.endsWith(endings.elementAt(ii))) {
        return true;
      }
    }
    for (int ii = 0; ii < patterns.size(); ii++) {
      if (patterns.elementAt(ii).matcher(chkPath).matches()) {
        return true;
      }
    }
    return false;
  }

  // false only when no file under the relative directory can match the mask
  public boolean checkPath(String inDir) {
    if (endings.size() > 0 || patterns.size() == 0) {
      return true;
    }
    String chkDir = inDir.replace('\\', '/').toLowerCase() + '/';
    for (int ii = 0; ii < prefixes.size(); ii++) {
      String onePrefix = prefixes.elementAt(ii);
      if (onePrefix.startsWith(chkDir) || chkDir.startsWith(onePrefix)) {
        return true;
      }
    }
    return false;
  }
}
