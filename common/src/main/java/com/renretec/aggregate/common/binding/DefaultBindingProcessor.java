package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.component.datatableeditor.AbstractDataTableEditorBindingProvider;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Evaluates each binding of the provider's table once per record, with that record as the
 * evaluator's current row, and writes the result to the binding's target through the provider.
 * <p>
 * Runs on the executor when one is given, one task per binding and record, else in the calling
 * thread; with startup concurrency disabled the first pass (in start) always runs in the calling
 * thread. The evaluator's current row is shared state, so evaluations take turns on the evaluator;
 * the executor keeps them off the caller's thread. A binding that fails is logged and skipped.
 * After start, the provider's tableChanged runs a new pass; stop ends that and drops queued tasks.
 */
public class DefaultBindingProcessor implements BindingProcessor
{
    private final AbstractDataTableEditorBindingProvider provider;
    private final Evaluator evaluator;
    private final ThreadPoolExecutor executor;
    private boolean disableStartupConcurrency;
    private volatile boolean stopped;

    public DefaultBindingProcessor(AbstractDataTableEditorBindingProvider provider, Evaluator evaluator, ThreadPoolExecutor executor)
    {
        this.provider = provider;
        this.evaluator = evaluator;
        this.executor = executor;
    }

    public void setDisableStartupConcurrency(boolean disableStartupConcurrency)
    {
        this.disableStartupConcurrency = disableStartupConcurrency;
    }

    @Override
    public void start()
    {
        provider.setProcessor(this);
        process(!disableStartupConcurrency);
    }

    @Override
    public void stop()
    {
        stopped = true;
        provider.setProcessor(null);
        if (executor != null)
        {
            executor.shutdownNow();
        }
    }

    /**
     * Evaluates every binding again, on the executor if there is one.
     */
    public void process()
    {
        process(true);
    }

    private void process(boolean concurrent)
    {
        DataTable table = provider.getTable();
        for (Binding binding : provider.getBindings())
        {
            for (int row = 0; row < table.getRecordCount(); row++)
            {
                int current = row;
                Runnable task = () -> evaluate(binding, current);
                if (concurrent && executor != null)
                {
                    executor.execute(task);
                }
                else
                {
                    task.run();
                }
            }
        }
    }

    private void evaluate(Binding binding, int row)
    {
        if (stopped)
        {
            return;
        }
        try
        {
            Object value;
            synchronized (evaluator)
            {
                evaluator.getDefaultResolver().setDefaultRow(row);
                value = evaluator.evaluate(new Expression(binding.getExpression()));
            }
            if (!stopped)
            {
                provider.writeReference(binding.getTarget(), row, value);
            }
        }
        catch (Exception ex)
        {
            Log.BINDINGS.warn("Error processing binding " + binding + " for record " + row + ": " + ex);
        }
    }
}
