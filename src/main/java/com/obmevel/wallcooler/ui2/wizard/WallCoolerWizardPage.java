/*
 * Pages implement this to display and update an object and name help.
 */
package com.obmevel.wallcooler.ui2.wizard;

public interface WallCoolerWizardPage
{
   public void updateObject(Object object);
   public void displayObject(Object object);
   public String getHelpTopic();
}
