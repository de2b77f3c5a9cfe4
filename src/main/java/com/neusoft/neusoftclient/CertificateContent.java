/*
 * A serializable holder for certificate details kept as plain strings, filled through setters and
 * read back through getters. Nothing here parses or checks the values, so expire and
 * not_valid_before keep whatever text the caller stores.
 */
package com.neusoft.neusoftclient;

import java.io.Serializable;

public class CertificateContent implements Serializable{
	/**
	 * Pinned at 1 so stored instances still deserialize after recompiling; changing it, or a
	 * field's type, makes older serialized copies unreadable.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Every field starts as null and stays null until its setter runs, so each getter can return
	 * null.
	 */
	private String expire;
	private String ip;
	private String serial_number;
	private String signature_algorithm;
	private String not_valid_before;
	private String subject_common_name;
	private String subject_country_name;
	/**
	 * Accessor names follow the field names exactly, underscores and spelling included, so
	 * renaming a field means renaming its getter and setter too.
	 */
	private String subject_origanization_name;
	private String issuer_common_name;
	private String issuer_country_name;
	private String issuer_origanization_name;
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getSerial_number() {
		return serial_number;
	}
	public void setSerial_number(String serial_number) {
		this.serial_number = serial_number;
	}
	public String getSignature_algorithm() {
		return signature_algorithm;
	}
	public void setSignature_algorithm(String signature_algorithm) {
		this.signature_algorithm = signature_algorithm;
	}
	public String getNot_valid_before() {
		return not_valid_before;
	}
	public void setNot_valid_before(String not_valid_before) {
		this.not_valid_before = not_valid_before;
	}
	public String getExpire() {
		return expire;
	}
	public void setExpire(String expire) {
		this.expire = expire;
	}
	public String getSubject_common_name() {
		return subject_common_name;
	}
	public void setSubject_common_name(String subject_common_name) {
		this.subject_common_name = subject_common_name;
	}
	public String getSubject_country_name() {
		return subject_country_name;
	}
	public void setSubject_country_name(String subject_country_name) {
		this.subject_country_name = subject_country_name;
	}
	public String getSubject_origanization_name() {
		return subject_origanization_name;
	}
	public void setSubject_origanization_name(String subject_origanization_name) {
		this.subject_origanization_name = subject_origanization_name;
	}
	public String getIssuer_common_name() {
		return issuer_common_name;
	}
	public void setIssuer_common_name(String issuer_common_name) {
		this.issuer_common_name = issuer_common_name;
	}
	public String getIssuer_country_name() {
		return issuer_country_name;
	}
	public void setIssuer_country_name(String issuer_country_name) {
		this.issuer_country_name = issuer_country_name;
	}
	public String getIssuer_origanization_name() {
		return issuer_origanization_name;
	}
	public void setIssuer_origanization_name(String issuer_origanization_name) {
		this.issuer_origanization_name = issuer_origanization_name;
	}
	/**
	 * Static accessor for the serial version constant; it is not part of any instance's state and
	 * has no setter.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
