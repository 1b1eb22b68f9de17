/*
 * Base screen widget whose lifecycle hooks do nothing until overridden; enter runs onUpdate, and
 * owner receives selection callbacks.
 */
package unnamed;

public class Screen extends Widget 
{
	
	public SelectionListener owner;
	
	
	public Screen()
	{
		super();
	}
	
	public Screen(String name)
	{
	}
	
	
	public final void enter()
	{
		this.onUpdate();
	}
	
	
	public void onShow()
	{}
	
	public void onHide()
	{}
	
	public void onUpdate()
	{}
	
	
	public void onPaint(Canvas2 output)
	{}
	
	public void onIdle()
	{}

}
