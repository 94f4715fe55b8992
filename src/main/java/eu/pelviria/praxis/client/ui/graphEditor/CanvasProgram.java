/*
 * Draws one workflow program on the graph-editor canvas as a rounded box, with its activated input
 * points down the left edge and output points down the right edge. updateIO rebuilds the points
 * from the program's parameters and sizes the width from the widest label. getHeight sizes the box
 * and also stores the sample label heights in static fields that updateLocations and drawIO read,
 * so rows are only spaced correctly once getHeight has run. draw picks the fill colour from the
 * entity's state, or, when the canvas is consulting results, from the program's status in the
 * current result.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.ui.Common;
import eu.pelviria.praxis.client.ui.dialog.AnnotationDialog;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.core.execution.ProgramResult;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Parameter;
import eu.pelviria.praxis.core.workflow.Program;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.LinkedList;

public class CanvasProgram extends CanvasEntity implements Cloneable{

	/**
	 * computeWidth clamps the width between these two bounds, 3 and 20 size units.
	 */
	protected final static int MINIMAL_WIDTH = Canvas.getSizeUnit()*3;
	protected final static int MAXIMAL_WIDTH = Canvas.getSizeUnit()*20;

	protected final static int MINIMAL_HEIGHT = Canvas.getSizeUnit()*3;
	protected final static int MAXIMAL_HEIGHT = Canvas.getSizeUnit()*20;

	/**
	 * IO_OFFSET is the gap from the box top to the first IO row, which leaves room for the name,
	 * provider and annotation lines.
	 */
	protected final static int IOPOINT_SEP = 10;
	protected final static int IO_OFFSET = 50;
	protected final static int BOTTOM_MARGIN = 0;

	protected Program program;

	protected static Font input_font = Font.decode("Dialog-10");
	protected static Font output_font = Font.decode("Dialog-Italic-10");
	/**
	 * These are static, so they are shared by every program box and hold zero until getHeight
	 * first measures the sample strings.
	 */
	protected static int input_height;
	protected static int output_height;

	/**
	 * A global switch read by drawProviderName for all program boxes.
	 */
	public static boolean DRAW_PROVIDER_NAME = true;
	protected static Font providerFont = Font.decode("Dialog-ITALIC-10");

	public CanvasProgram(Canvas canvas, int x, int y, String label) {
		super(canvas, x, y, label);
	}

	protected int getWidth(){
		// Gives -1 while the entity has no rectangle yet.
		if(rectangle!=null) return rectangle.width;
		else return -1;
	}

	protected int computeWidth(){
		int size_unit = Canvas.getSizeUnit();
		// The name width plus 63 pixels of padding is the starting width.
		int optimal_width = Utile.textDimension(canvas,font,name).width+40+20+3;
		for(EntityIOPoint ioPoint : inputs){
			if(ioPoint.isActivated()){
				String ioPointName = ioPoint.getParameter().getDescription().getDisplayName();
				// Adds 6 pixels, which is the gap drawIO leaves between a point and its label,
				// plus one size unit.
				optimal_width = Math.max(optimal_width,Utile.textDimension(canvas,input_font,ioPointName).width + 6 + size_unit);
			}
		}
		for(EntityIOPoint ioPoint : outputs){
			if(ioPoint.isActivated()){
				String ioPointName = ioPoint.getParameter().getDescription().getDisplayName();
				optimal_width = Math.max(optimal_width,Utile.textDimension(canvas,output_font,ioPointName).width + 6 + size_unit);
			}
		}
		// Always rounds up to the next multiple strictly above the value: with a size unit of 10,
		// 95 becomes 100 and 100 becomes 110, and the result is then held within 30 to 200.
		int aligned_width = (optimal_width/size_unit+1)*size_unit;
		return Math.min(Math.max(MINIMAL_WIDTH,aligned_width),MAXIMAL_WIDTH);

	}

	protected int getHeight(){
		if((inputs!=null)&&(outputs!=null)){
			int nb_inputs = activatedInputs().size();
			int nb_outputs = activatedOutputs().size();
			input_height = Utile.textDimension(canvas,input_font,"input-sample").height;
			output_height = Utile.textDimension(canvas,output_font,"output-sample").height;
			
			int nb = Math.max(nb_inputs,nb_outputs);
			
			int size_unit = Canvas.getSizeUnit();
			// With 2 rows, label heights of 13 and a size unit of 10, this gives 50 + 26*2 + 10 =
			// 112, which aligns to 120. With no activated points it gives 50 - 10 = 40, which
			// aligns to 50.
			int optimal_height = IO_OFFSET + (input_height+output_height)*nb + IOPOINT_SEP*(nb-1) + BOTTOM_MARGIN;
			int aligned_height = (optimal_height/size_unit+1)*size_unit;
			return aligned_height;
		}
		// This is the fallback used before setIO has supplied the lists.
		return MINIMAL_HEIGHT;
	}

	public void draw(Graphics g){
		setStroke(g);

		// Shadow :
		if(state != State.ExecInProgress){
			g.setColor(Common.SHADOW_COLOR);
			g.fillRoundRect(rectangle.x + 5,rectangle.y + 5, rectangle.width, rectangle.height, 20, 20);
		}

		if(state == State.IsMoving) g.setColor(Common.PROGRAM_MOVING_COLOR);
		else if (state == State.Executed) g.setColor(Common.PROGRAM_EXECUTED_COLOR);
		else if (state == State.ExecInProgress) {
			g.setColor(Common.PROGRAM_EXEC_IN_PROGRESS_COLOR);
		}
		else {
			// When consulting results, the background reflects the program's execution status
			switch(canvas.state){
			// A missing result or missing status falls back to the unknown colour rather than
			// failing.
			case CONSULTING_RESULTS:
				// we set special colors...
				Result result = canvas.getWorkflowPanel().getCurrentResult();
				if (result == null){
					g.setColor(Common.RESULTS_PROGRAM_UNKNOWN);
					break;
				}
				ProgramResult.ProgramStatus programStatus = result.getExecStatus(program.getProgramID()); 
				if (programStatus == null){
					g.setColor(Common.RESULTS_PROGRAM_UNKNOWN);
					break;
				}
				switch(programStatus){
				case UNSET: g.setColor(Common.RESULTS_PROGRAM_UNSET); break;
				case OK: g.setColor(Common.RESULTS_PROGRAM_OK); break;
				case ERROR: g.setColor(Common.RESULTS_PROGRAM_ERROR); break;
				case NOT_EXECUTED: g.setColor(Common.RESULTS_PROGRAM_NOT_EXECUTED); break;
				case UNKNOWN: g.setColor(Common.RESULTS_PROGRAM_UNKNOWN); break;
				// Any status not listed is logged and painted with the unset colour.
				default: Log.log.warning("Got programStatus "+programStatus+" for canvas' state: "+canvas.state); g.setColor(Common.RESULTS_PROGRAM_UNSET);
				}
				break;
			default: g.setColor(Common.PROGRAM_BACKGROUND_COLOR);
			}
		}

		g.fillRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 20, 20);

		g.setColor(Color.BLACK);
		g.drawRoundRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height, 20, 20);

		if (state == State.ExecInProgress) {
			int w = Common.GEARS_ICON.getIconWidth();
			int h = Common.GEARS_ICON.getIconHeight();
			// The icon is centred horizontally and sits 5 pixels above the bottom edge; it is
			// painted after the box, so the fill does not cover it.
			Common.GEARS_ICON.paintIcon(canvas, g, rectangle.x + (rectangle.width - w)/2, rectangle.y + (rectangle.height - h) - 5);
		}

		// The parameter error icon appears only while the workflow is being edited.
		if(canvas.state == Canvas.State.EDITING_WORKFLOW){
			this.drawParameterErrorIcon(g);
		}
		drawName(g);
		drawProviderName(g);
		drawAlternateName(g);

		drawIO(g);
		drawFocus(g);
	}
	
	private void drawAlternateName(Graphics g) {
		String alternateName = program.getAnnotation();
		if (alternateName == null || "".equals(alternateName.trim()))
			return;
		
		// Only the first line of the formatted annotation is shown, centred below the name.
		alternateName = AnnotationDialog.formatTextForDisplay(alternateName).split("\n", 2)[0];
		AttributedString as = new AttributedString(alternateName);
		as.addAttribute(TextAttribute.FONT, input_font);

		Dimension d = Utile.textDimension(canvas,input_font,alternateName);
		int x = rectangle.x + rectangle.width/2 - d.width/2;
		g.drawString(as.getIterator(), x, rectangle.y + 20 + 15);
	}

	protected void drawProviderName(Graphics g){
		if(!DRAW_PROVIDER_NAME) return;
		if(program.getDescription()==null) return;
		String provider_name = program.getDescription().getPrgProvider();
		if((provider_name == null) || "".equals(provider_name)) return;
		g.setFont(font);
		// The name height places the provider line just under the name. Its baseline is 20 pixels,
		// plus the name height, plus half the provider text height, below the top.
		int name_height = Utile.textDimension(canvas,font,getDisplayName()).height;
		g.setFont(providerFont);
		Dimension provider_dimension = Utile.textDimension(canvas,providerFont,provider_name);
		int x = rectangle.x + rectangle.width/2 - provider_dimension.width/2;
		AttributedString as = new AttributedString(provider_name);
		as.addAttribute(TextAttribute.FONT, providerFont);
		g.drawString(as.getIterator(), x, rectangle.y+20+name_height+(int)(0.5*provider_dimension.height));
	}

	protected void drawParameterErrorIcon(Graphics g){
		if(program.isReadyForExecution()) return;
		int w = Common.EXCLAMATION_ICON.getIconWidth();
		int h = Common.EXCLAMATION_ICON.getIconHeight();
		// Centres the icon on a point 10 pixels in from the top-right corner, so it overlaps the
		// border.
		Common.EXCLAMATION_ICON.paintIcon(canvas, g, rectangle.x+rectangle.width-w/2-10, rectangle.y-h/2+10);
	}

	protected void drawIO(Graphics g){
		// Works on a copy so the stroke and font changes do not leak into the caller's Graphics.
		g = g.create();
		((Graphics2D) g).setStroke(Canvas.STANDARD_STROKE);

		for(EntityIOPoint p : inputs){
			if(!p.isActivated()) continue;

			drawIOPoint(g,p,rectangle.x);

			g.setFont(input_font);
			// Input labels start 6 pixels right of the point, with their baseline at the point's
			// y.
			g.drawString(p.getParameter().getDescription().getDisplayName(),p.x + 6,p.y);
		}

		for(EntityIOPoint p : outputs){
			if(!p.isActivated()) continue;
			drawIOPoint(g,p,rectangle.x+rectangle.width);

			String output_name = p.getParameter().getDescription().getDisplayName();
			g.setFont(output_font);
			// Output labels are right-aligned 6 pixels left of the point and sit one output height
			// lower, so they do not collide with the input label on the same row.
			g.drawString(output_name,p.x -6 -Utile.textDimension(canvas,output_font,output_name).width,p.y+output_height);
		}

	}

	public Program getProgram(){
		return program;
	}

	public void setProgram(Program prg){
		// The displayed name is the workflow's id for the program, so the program must already
		// belong to a workflow.
		program = prg;
		// nom de programme = version courte du programid
		setName(prg.getWorkflow().getIdForProgram(prg));
	}

	protected void updateLocations(){
		LinkedList[] l = new LinkedList[]{activatedInputs(),activatedOutputs()};

		// Each row takes one input label, one output label and the separator.
		int step = input_height+output_height+IOPOINT_SEP;

		for(int n=0;n<2;n++){
			// Inputs sit 8 pixels from the left edge, and outputs sit 8 pixels inside the right
			// edge.
			int x = rectangle.x + (n==1?rectangle.width-6-2:8);
			for(int i=0; i<l[n].size();i++){
				EntityIOPoint point = (EntityIOPoint)l[n].get(i);
				// Row i is centred in its label pair. With label heights of 13, row 1 sits at y +
				// 50 + 36 + 13 = y + 99.
				int y = rectangle.y+IO_OFFSET+step*i+(input_height+output_height)/2;
				point.setLocation(x,y);
				// This ties each point back to this entity as well as placing it.
				point.setEntity(this);
			}
		}
	}

	public void updateIO(){
		LinkedList<EntityIOPoint> entrees = new LinkedList<EntityIOPoint>();
		LinkedList<EntityIOPoint> sorties = new LinkedList<EntityIOPoint>();
		// Fresh points are built for every parameter on each call, and setIO swaps them in for the
		// old lists.
		for(Parameter input : program.getInputParameters()) entrees.add(new EntityIOPoint(this,input));
		for(Parameter output : program.getOutputParameters()) sorties.add(new EntityIOPoint(this,output));
		setIO(entrees,sorties);
		// The width is recomputed after setIO so that it measures the new labels.
		rectangle.width = computeWidth();
		validate();
	}

	public Object clone(){
		return super.clone();
	}

	public String toString(){
        // Calling getHeight here also refreshes the shared static label heights as a side effect.
        return "CanvasProgram name: " + name + " @(x: " + rectangle.x + "; y: " + rectangle.y + "; width: " + getWidth() + "; height: " + getHeight() + "; depth: " + depth + ")";
	}

}
