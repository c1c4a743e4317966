package com.lanriria.svarog;

/**
 * Stand-in for the platform's SvLink: links two objects under a link type.
 */
public class SvLink extends SvCore {

	public SvLink(SvCore core) {
		super(core);
	}

	public void linkObjects(Long objectId1, Long objectId2, Long linkTypeId, String note) throws SvException {
		link(objectId1, objectId2, linkTypeId, note);
		commitIf(autoCommit);
	}
}
