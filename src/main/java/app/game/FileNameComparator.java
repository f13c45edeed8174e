/*
 * Orders File objects by their names, compared without regard to case.
 */
package app.game;

import java.io.File;
import java.util.Comparator;

public final class FileNameComparator implements Comparator
{

 @Override
 public final int compare(Object obj, Object obj1)
 {
  return ((File)obj).getName().compareToIgnoreCase(((File)obj1).getName());
 
 }
}
