/*
 * Holds an ordered list of wizard steps with a cursor index into it, and a key/value map that
 * steps share through getWizardData, setWizardData or the PropertiesWrapper that getProperties
 * returns. Steps are found by comparing their getName values, and the first match wins.
 */
package com.jalvelio.guiutil;

import com.renterex.fileutils.PropertiesWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class DefaultWizardIterator implements WizardIterator {
	protected ArrayList steps = new ArrayList();
	/**
	 * Starts at 0, so getCurrentStep on an empty step list fails in the ArrayList lookup.
	 */
	protected int index;//index of current step
	protected WizardPanel wizPanel;
	protected HashMap wizardData = new HashMap();
	/**
	 * Built once from wizardData when the iterator is constructed, and getProperties always
	 * returns this same instance.
	 */
	protected PropertiesWrapper wrapper = new PropertiesWrapper(wizardData);
	
	public void addStep(WizardStep newStep) {
		steps.add(newStep);
	}
	
	public void setStep(int i, WizardStep newStep) {
		steps.set(i, newStep);
	}
	
	public int getStepNumber(String name) {
		int n = steps.size();
		for (int i=0;i<n;i++) {
			if (((WizardStep)steps.get(i)).getName().equals(name)) {
				return i;
			}
		}
		// -1 means no step has that name.
		return -1;
	}
	
	public WizardStep getCurrentStep() {
		return (WizardStep)steps.get(index);
	}
	
	public boolean hasNext() {
		if ((index + 1) < steps.size()) {
			return true;
		}
		return false;
	}
	
	public boolean hasPrevious() {
		if (index > 0) {
			return true;
		} 	
		return false;
	}
	
	public void nextStep() {
		// This lets index reach steps.size(), one past the last step, where getCurrentStep has
		// nothing to return; hasNext reports true only while index + 1 < size.
		if (index < steps.size()) index++;
	}
	
	public void prevStep() {
		if (index > 0) index--;
	}
	
	public void setWizardPanel(WizardPanel p) {
		this.wizPanel = p;
	}
	
	public WizardPanel getWizardPanel() {
		return wizPanel;
	}
	
	public Object getWizardData(String key) {
		return wizardData.get(key);
	}
	
	public void setWizardData(String key, Object val) {
		wizardData.put(key, val);
	}
	
	/**
	 Return a PropertiesWrapper for the wizardData HashMap.
	 This should make it easy for a wizard step to read from or write to the HashMap.
	 */
	public PropertiesWrapper getProperties() {
		return this.wrapper;
	}
	
	public int getStepCount() {
		return steps.size();
	}
	
	public void setCurrentStep(String stepName) {
		int i = 0;
		while (i < steps.size() && !((WizardStep) steps.get(i)).getName().equals(stepName)) {
			i++;
		}
		// If no step matches the name, the cursor stays where it was.
		if (i < steps.size()) {
			index = i;
		} 	
	}
}
