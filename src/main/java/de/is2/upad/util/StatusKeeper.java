/*
 * Holds the state of the current signing exchange in one Spring singleton: last server
 * notification, document and signature ids, pairing data, signer details and page aspect ratio.
 * Lombok generates its accessors, equals, hashCode and toString.
 */
package de.is2.upad.util;

import de.is2.sign.service.rest.json.JSONPagePosition;
import de.is2.sign.service.rest.json.JSONUpadCode;
import de.is2.sign.service.rest.json.JSONUpadPairingResult;
import de.is2.sign.service.rest.json.NotificationId;
import de.is2.upad.insigncom.IStatusKeeper;

import lombok.Data;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@Data
public class StatusKeeper implements IStatusKeeper{
	private NotificationId lastNotification; // Save the last notification from server for local communication.
	private String tan;
	private String docID;
	private String signatureID;				
	private String position;
	private String code;
	private JSONUpadCode upadCode;			 
	private JSONPagePosition positionobj;	 
	private JSONUpadPairingResult pairingResult;
	private String publicKey;
	private String publicKeyCheck;
	private String role;
	private String anrede;
	private String vorname;
	private String nachname;
	private String gebdat;
	private String ort;
	private String infostring;
	private String documenttype;
	private String docchecksum;
	private String docname;
	/**
	 * Lombok names this boolean's getter isHasChecksum.
	 */
	private boolean hasChecksum;
	private String oneTimePassword;
	private double pageAspectRatio;
	private String batchSignatureid;
	
	public StatusKeeper(){
		
	}
	
}
