/*
 * Splits a comma-separated distinguished name and copies its country, common name and organization
 * parts into a CertificateContent, once for the subject and once for the issuer.
 */
package com.neusoft.neusoftclient.util;

import com.neusoft.neusoftclient.CertificateContent;

/**
 * 证书解析
 */
public class CertificateAnalysis {
	
	// 解析subject证书内容
	public static void setAnalysisSubject(String subjectContent,CertificateContent certificateContent) { 
		// Parts are not trimmed, so in "C=US, O=Org" the second part " O=Org" matches no prefix;
		// other attributes are ignored and a repeated one overwrites the earlier value.
		String[] subjectArray = subjectContent.split(",");
		for(int i=0;i<subjectArray.length;i++)
		{
			if(subjectArray[i].startsWith("C=")) // 国家地区
			{
				certificateContent.setSubject_country_name(subjectArray[i].substring(2));
			}
			else if(subjectArray[i].startsWith("CN")) // cn
			{
				// substring(3) drops the three characters of "CN=".
				certificateContent.setSubject_common_name(subjectArray[i].substring(3));
			}
			else if(subjectArray[i].startsWith("O=")) // 组织
			{
				certificateContent.setSubject_origanization_name(subjectArray[i].substring(2));
			}
		}
	} 
	
	// 解析issuer证书内容
	public static void setAnalysisIssuer(String issuerContent,CertificateContent certificateContent) {
		String[] issuerArray = issuerContent.split(",");
		for(int i=0;i<issuerArray.length;i++)
		{
			if(issuerArray[i].startsWith("C=")) // 国家地区
			{
				certificateContent.setIssuer_country_name(issuerArray[i].substring(2));
			}
			else if(issuerArray[i].startsWith("CN")) // 颁发者
			{
				certificateContent.setIssuer_common_name(issuerArray[i].substring(3));
			}
			else if(issuerArray[i].startsWith("O=")) // 组织
			{
				certificateContent.setIssuer_origanization_name(issuerArray[i].substring(2));
			}
		}
	}
}
