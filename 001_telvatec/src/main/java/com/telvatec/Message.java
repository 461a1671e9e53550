package com.telvatec;

public enum Message {
	UPDATE,
	WRITECOMPLETE,
	CONFIGURATION,	//issued by Kep when a request is made for configuration options
	RESET,			//sent by kep whenever our configuration gets messed up
	READCOMPLETE, 	// sent by Kep to indicate that a read operation is complete
	BROWSECOMPLETE,
	TAGSREMOVED,    // sent by Kep when tags should be deleted by the agent.
	TAGSADDED       // send by Kep when tags should be added by the agent.
}
