/*
 * Shared constants for talking to the service: numeric request codes from 1 to 17, BYE as 99, a
 * MONITOR marker string, and a set of text command words such as help, ls, backup and stop.
 */
package com.jalvelio.backup5.service;

public interface ServiceCommands {

	int BACKUP_NOW					= 1;
	int GET_CURRENT_MESSAGE 		= 2; 
	int GET_MESSAGE 				= 3; 
	int CANCEL_PROCESS 				= 4;
	int GET_PROGRESS_MAX 			= 5;
	int GET_PROGRESS_VAL 			= 6;
	int GET_TASK_ID					= 7;
	int GET_LAST_BACKUP_MESSAGE 	= 8;
	int GET_PROGRESS_MESSAGE 		= 9;
	int GET_PROGRESS_MESSAGE_COUNT 	= 10;
	int GET_CURRENT_PROGRESS_MAX	= 11;
	int GET_CURRENT_PROGRESS_VAL 	= 12;
	int STOP_SERVICE				= 13;
	int STOP_RPC_SERVER				= 14;
	int START_RPC_SERVER			= 15;
	int GET_TRANSACTION_STATE		= 16;
	int GET_CLIENT_TYPE				= 17;
	/**
	 * Kept apart from the sequential codes so it cannot clash with a new request code.
	 */
	int BYE							= 99;
	
	String MONITOR		= "MONITOR";
	
	// commands
	String HELP				= "help";
	String EXIT				= "exit";
	String NODE				= "node";
	String SAVE				= "save";
	String CHDIR			= "cd";
	String LS				= "ls";
	String FILES			= "files";
	String BACKUP			= "backup";
	String CANCEL			= "cancel";
	String STAT				= "stat";
	String STOP				= "stop";
	
	
}
