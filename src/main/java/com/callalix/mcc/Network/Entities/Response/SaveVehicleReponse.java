/*
 * Carries a single integer fleet code, which defaults to 0 until set.
 */
package com.callalix.mcc.Network.Entities.Response;

public class SaveVehicleReponse {
	
	int fleetCode;

	public int getFleetCode() {
		return fleetCode;
	}

	public void setFleetCode(int fleetCode) {
		this.fleetCode = fleetCode;
	}
	
	

}
