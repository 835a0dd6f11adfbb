package com.brivaria.tools;

/**
 * A view that counts time, in steps of the change period, from an initial to a final time and
 * then runs its callback.
 */
public interface Chronometable {

	void setFinalTime(int finalTime);

	void setInterval(int initialTime, int finalTime);

	void startCounting();

	void stopCounting();

	void continueCounting();

	void setPeriodToChange(int periodToChange);

	void setCallback(Runnable callback);
}
