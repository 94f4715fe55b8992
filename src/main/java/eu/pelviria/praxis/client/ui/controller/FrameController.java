package eu.pelviria.praxis.client.ui.controller;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.client.Workspace;
import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.client.ui.WorkspacePanel;
import eu.pelviria.praxis.common.Application;

/**
 * 
 * @brief Contrôleur pour une fenêtre, qui peut désormais porter plusieurs espaces de travail
 */
public class FrameController {

	/**
	 * La fenêtre qui contient la barre d'outil, les listes et ce genre de choses
	 */
	FrameUI frameUI;
	
	public FrameController(FrameUI frame) {
		this.frameUI = frame;
		Application.getApplication();
	}
	
	/**
	 * The WorkspaceController registers itself with the panel through setCtrl, so the panel keeps
	 * it reachable without a reference kept here.
	 */
	public void newWorkspace(String name, WorkspacePanel ws) {
		Workspace w = Client.uiClient.createNewWorkspace();
		w.set_name(name);
		// Inscrire les listeners d'évènements sur l'espace de travail
		new WorkspaceController(w, ws);
	}
	
	public void closeWorkspace(String name) {
		Client.uiClient.closeWorkspace(name);
	}

	
}
