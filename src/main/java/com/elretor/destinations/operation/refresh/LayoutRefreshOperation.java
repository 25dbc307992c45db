package com.elretor.destinations.operation.refresh;

import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LayoutDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * An operation that performs a refresh of an Layout from the server.
 */
public class LayoutRefreshOperation extends EntityRefreshOperation{
    /**
     * Layout mo for the Layout to be refreshed
     */
    private final Layout _layout;    
    /**
     * This field has the same name as the superclass field. The two are injected separately and
     * hold their own references.
     */
    @Inject EntityFactory _entityFactory;
    @Inject BackgroundExecutor _executor;
              
    /**
     * Background runnables write this field and the operation thread reads it after await. When
     * several refreshes fail, only the last failure written is kept.
     */
    private Exception _exception;

    /**
     * Creates an LayoutRefreshOperation
     * @param layout - the Layout to be refreshed
     */
    public LayoutRefreshOperation(Layout layout){
        super(layout);
        _layout = layout;
    }   

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
    	LayoutDescriptor newLayout = ((LayoutDescriptor)newDesc);
    	
    	LinkDescriptor templates = newLayout.links.get("cardTemplates");
    	
    	if(templates != null){
    		//Create all the templates
			@SuppressWarnings("unchecked")
			List<CardTemplateDescriptor> descriptors = (List<CardTemplateDescriptor>)templates.otherData.get("cardTemplates");
    		// Every template counts down exactly once: shells count down in the runnable's finally
    		// block, all others right away. An empty list gives a zero count, so await returns at
    		// once.
    		CountDownLatch countDown = new CountDownLatch(descriptors.size());
    		
    		for(CardTemplateDescriptor descriptor : descriptors){
				CardTemplate template = _entityFactory.getOrCreateCardTemplate(descriptor);
    	        template.persist();	        
    	        
    	        //If only a shell of the template exists, refresh it in the background.
    	        if ( template.isShell()){
                    _executor.execute(refreshCardTemplate(template, countDown));
    	        }else{
    	        	countDown.countDown();
    	        }
    		}
			countDown.await();

			// The exception is raised only after every refresh has ended. One failure therefore
			// fails the layout without stopping the other refreshes.
			if(_exception != null){
				throw _exception;
			}
    	}
    }
    
    private Runnable refreshCardTemplate(final CardTemplate template, final CountDownLatch countDown){
        return new Runnable(){
        	public void run(){
    			try {
					EntityRefreshOperation op = template.refresh();
	    			op.waitForCompletion();
					// Any final state other than COMPLETED counts as a failure.
					if ( !op.getState().equals(OperationState.COMPLETED)){
						_exception = new Exception("Failed to refresh CardTemplate");
					}
				} catch (InterruptedException e) {
					_exception = new Exception("CardTemplate update was interrupted", e);
				}catch(OperationException e){
					_exception = new Exception("CardTemplate update didn't start correctly", e);					
				}finally{	    			//Count down the refresh 
	    			// This runs in the finally block so that the latch still reaches zero when an
	    			// exception that is not caught above is thrown.
	    			countDown.countDown();
	    		}
        	}
        };
    }
	
	/**
	 * Return a human readable description of the Task or Action for
	 * viewing in the application threads state.
	 */
    @Override 
	public String getThreadDescription()
	{
		return _layout.toString();
	}

}
