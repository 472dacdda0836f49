/*
 * Builds, once at class load, the shared table format for one IMAP folder read: a success flag, a
 * message count, a total message size and an error text. DEFAULT_MAIL_TIMEOUT is a shared default
 * mail timeout in milliseconds that code can change at run time.
 */
package com.renretec.linkserver.plugin.device.ip.email;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class EmailHelper
{
	public static TableFormat VFT_MAIL_FOLDER_INFO;
	
	public static final String VF_MAIL_FOLDER_MESSAGES = "messages";
	public static final String VF_MAIL_FOLDER_MESSAGES_SIZE = "size";
	
	public static int DEFAULT_MAIL_TIMEOUT = 10000;
	
	static
	{
		VFT_MAIL_FOLDER_INFO = new TableFormat(1, 1);
		VFT_MAIL_FOLDER_INFO.addField(CommonFieldFormat.FF_SUCCESSFUL);
		VFT_MAIL_FOLDER_INFO.addField(FieldFormat.create(
				"<" + VF_MAIL_FOLDER_MESSAGES+  "><I><D=" + Lres.get().getString("numberOfMessages") + "><F=N>"));
		
		// The size field is filled from a long sum of message sizes, so a large folder's total
		// does not have to fit in an int.
		VFT_MAIL_FOLDER_INFO.addField(FieldFormat.create(
				"<" + VF_MAIL_FOLDER_MESSAGES_SIZE + "><L><D=" + Lres.get().getString("messagesSize") + "><F=N>"));
		
		VFT_MAIL_FOLDER_INFO.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
		// A record is named by the OK string when its error field is null, and by the error text
		// otherwise, so a failed read shows its reason as the record name.
		VFT_MAIL_FOLDER_INFO.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok")
						+ "':{error}"));

	}
}
