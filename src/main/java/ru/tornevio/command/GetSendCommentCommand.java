/*
 * Posts a comment form with name, email, text, uuid, post id and parent comment id to
 * app/post_comment/, and parses the reply into a Boolean.
 */
package ru.tornevio.command;

import ru.tornevio.command.parser.RegistrationParser;
import ru.tornevio.util.SLog;

/**
 * Команда для добавления комментариев 
 * 
 */
public class GetSendCommentCommand extends PostRestCommand<Boolean>{
	
	public GetSendCommentCommand(String name, String email, String text, String uuid, int post_id, int comment_parent) {
		super("app/post_comment/");
		
		SLog.d("HITECH","GetSendCommentCommand uuid "+uuid);
		
		params.add("name", name);
		params.add("email", email);
		params.add("text", text);
		params.add("uuid", uuid);
		// The numeric ids are added as strings so they are written as plain form fields.
		params.add("post_id", String.valueOf(post_id));
		params.add("comment_parent", String.valueOf(comment_parent));
		
		parser = new RegistrationParser();		
	}
}
