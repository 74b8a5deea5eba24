/*
 * Runs a batch skill evaluation as a scheduled background job and writes the results onto an
 * evaluation bill. startTask packs the bill id, skill, model, prompt template, file map and test
 * rows into job parameters and dispatches the job form. The scheduler then calls execute, which
 * hands the rows to AIKMRunner. Each result passes through RunnerDataConsumer, which reloads the
 * bill, writes that row, saves it and reports progress. When the runner returns, execute reloads
 * the bill once more, derives status, total time, duration outliers and pass rate, and saves it;
 * the prompt set through BatchRunnerUtil.updatePrompt is reset to an empty string on both normal
 * and exception exits.
 */
package kd.bos.gptas.qa.batchrun;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.qa.batchrun.runner.AIKMRunner;
import kd.bos.gptas.qa.batchrun.runner.RunnerData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.util.Pair;
import kd.bos.util.StringUtils;

/**
 * 技能评测后台任务
 */
public class RunnerTask extends AbstractTask {
    /**
     * Resource project name passed to ResManager.loadKDString for the job caption and the progress
     * text.
     */
    private static final String BOS_GPTAS_QA = "bos-gptas-qa";
    private final static Log logger = LogFactory.getLog(RunnerTask.class);
    /**
     * Under this key startTask stores the evaluation bill id; execute and the consumer parse it
     * with Long.parseLong to reload the bill.
     */
    public static final String CACHEID = "cacheid";
    /**
     * Holds one JSON list of rows; execute takes the single-list path only when this key is
     * present.
     */
    public static final String RUNDATA = "rundata";
    
    /**
     * 多样本批测试
     */
    public static final String RUNDATAMULTI = "rundatamulti";
    public static final String SKILLID = "skillid";
    public static final String LLMMODEL_ID = "llmmodelid";
    public static final String PROMPT_TEMPLATE = "promptTemplate";
    public static final String FINISH_COUNT = "finishCount";


    public RunnerTask() {
    }


    /**
     * The parameters must come from startTask: SKILLID is cast straight to Long, and LLMMODEL_ID
     * and PROMPT_TEMPLATE are read with toString, so each must be present.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("开始评测");
        Long skillId = (Long) params.get(SKILLID);
        String llmModelId = params.get(LLMMODEL_ID).toString();
        AIKMRunner batchTestRunner = new AIKMRunner();

        String cacheId = (String) params.get(CACHEID);
        // 记录调度作业id到评测单
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        if (taskInfo != null) {
            DynamicObject data = loadData(Long.parseLong(cacheId));
            data.set("jobid", taskInfo.getJobId());
            SaveServiceHelper.save(new DynamicObject[]{data});
            logger.info(String.format("记录任务id%s", taskInfo.getJobId()));
        }

        String promptTemplate = params.get(PROMPT_TEMPLATE).toString();
        String fileName2Ids = params.get("filename2ids").toString();
        // The JSON map written by startTask becomes the file-name-to-id map handed to both runner
        // entry points.
        Map<String, Long> fileName2IdMap = SerializationUtils.fromJsonString(fileName2Ids, Map.class);
        batchTestRunner.setSkillId(skillId);
        batchTestRunner.setPromptTemplate(promptTemplate);

        // Start time for totaltime, taken before updatePrompt so the reported time includes it.
        long now = System.currentTimeMillis();

        try {

            // The model id is applied before any row runs and cleared with an empty string after
            // saving, in both the normal path and the catch block.
            BatchRunnerUtil.updatePrompt(llmModelId);

            if (params.containsKey(RUNDATA)) {
                String runnerDataStr = (String) params.get(RUNDATA);
                List<RunnerData> listRunnerData = SerializationUtils.fromJsonStringToList(runnerDataStr, RunnerData.class);
                logger.info(String.format("开始执行单条数据评测,数量：%s", listRunnerData.size()));
                // The consumer's total is the row count, so progress reaches 100 percent once
                // every row has been reported.
                RunnerDataConsumer runnerDataConsumer = new RunnerDataConsumer(listRunnerData.size(), cacheId, this::feedbackProgress);
                // isStop is passed as a callback the runner can poll for a user stop; results come
                // back through runnerDataConsumer::accept.
                batchTestRunner.batchStart(listRunnerData, this::isStop, runnerDataConsumer::accept, fileName2IdMap);

            } else {
                String runnerDataJson = (String) params.get(RUNDATAMULTI);
                List<String> list = SerializationUtils.fromJsonStringToList(runnerDataJson, String.class);
                // Each element of the outer JSON list is itself a JSON list of rows, so it is
                // parsed twice: first into strings, then each string into RunnerData.
                List<List<RunnerData>> listRunnerData = new ArrayList<>(16);
                for (String groupJson : list) {
                    listRunnerData.add(SerializationUtils.fromJsonStringToList(groupJson, RunnerData.class));
                }
                // The total across all groups is the progress denominator; for example, groups of
                // 3 and 5 give 8.
                int size = 0;
                for (List<RunnerData> listRunnerDatum : listRunnerData) {
                    size += listRunnerDatum.size();
                }
                logger.info(String.format("开始执行批次数据评测,数量：%s", size));

                RunnerDataConsumer runnerDataConsumer = new RunnerDataConsumer(size, cacheId, this::feedbackProgress);
                batchTestRunner.batchMultiStart(listRunnerData, this::isStop, runnerDataConsumer::accept, fileName2IdMap);
            }

            // The bill is reloaded here rather than reused because the consumer saved each row
            // through its own loaded copies.
            DynamicObject data = loadData(Long.parseLong(cacheId));
            // A stopped run gets the cancel statistics and no custom data; a completed run sends
            // the bill id back through feedbackCustomdata.
            if (isStop()) {
                calcRunInfoCancel(data, now);
            } else {
                calcRunInfo(data, now);
                Map<String, Object> map = new HashMap<>(16);
                map.put("id", cacheId);
                feedbackCustomdata(map);
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
            BatchRunnerUtil.updatePrompt("");
            // stop() is called only after the bill and the prompt reset have been saved, so the
            // cancel status is stored first.
            if (isStop()) {
                this.stop();
            }
        } catch (ExecutionException | InterruptedException | RuntimeException e) {
            // On failure the normal statistics are computed, then runstatus is overwritten with C,
            // and the exception is rethrown wrapped in a KDException with code 101 and its
            // message.
            DynamicObject data = loadData(Long.parseLong(cacheId));
            calcRunInfo(data, now);
            data.set("runstatus", "C");
            SaveServiceHelper.save(new DynamicObject[]{data});
            BatchRunnerUtil.updatePrompt("");
            throw new KDException(e, new ErrorCode("101", e.getMessage()));
        }
    }

    /**
     * Computes the final figures for a completed run. totaltime is in milliseconds, and the
     * display text uses whole seconds; for example, 125400 ms gives 125 s and "02:05".
     */
    private void calcRunInfo(DynamicObject data, long now) {
        long t = System.currentTimeMillis() - now;
        data.set("totaltime", t);
        data.set("totaltimedisp", convertSecondsToTime(t / 1000L));


        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        Pair<Long, DynamicObject>[] durationRows = new Pair[entryentity.size()];
        int i = 0;
        boolean isAllFinish = true;
        for (DynamicObject row : entryentity) {
            long dur = row.getLong("duration");
            durationRows[i++] = new Pair<>(dur, row);
            String answer = row.getString("a_tag");
            String reason = row.getString("reason");
            // A row counts as finished only when both a_tag and reason are non-empty, and one
            // unfinished row makes the whole bill E instead of B.
            if (isAllFinish && (StringUtils.isEmpty(answer) || StringUtils.isEmpty(reason))) {
                isAllFinish = false;
            }
        }
        if (isAllFinish) {
            data.set("runstatus", "B");
        } else {
            data.set("runstatus", "E");
        }
        // Rows whose duration is an outlier are marked both follow and timeout, overriding the
        // timeout=false that the consumer wrote.
        List<Pair<Long, DynamicObject>> list = extractOutliersUsingZScore(durationRows);
        for (Pair<Long, DynamicObject> pair : list) {
            pair.getValue().set("follow", true);
            pair.getValue().set("timeout", true);
        }
        int followCount = 0;
        for (DynamicObject row : entryentity) {
            boolean follow = row.getBoolean("follow");
            if (follow) {
                followCount++;
            }
        }
        // The pass rate is the share of rows not marked follow. That includes rows the consumer
        // flagged for a score below 80 as well as duration outliers; for example, 2 flagged rows
        // out of 10 give 0.8.
        double rate = 1.00d * (entryentity.size() - followCount) / entryentity.size();
        data.set("rate", rate);
        data.set("type", "D");
    }

    /**
     * Works like calcRunInfo but for a stopped run: status is D whatever the rows hold, and no
     * completeness check is made.
     */
    private void calcRunInfoCancel(DynamicObject data, long now) {
        data.set("runstatus", "D");
        data.set("type", "D");
        long t = System.currentTimeMillis() - now;
        data.set("totaltime", t);
        data.set("totaltimedisp", convertSecondsToTime(t / 1000L));


        DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
        Pair<Long, DynamicObject>[] durationRows = new Pair[entryentity.size()];
        int i = 0;
        for (DynamicObject row : entryentity) {
            long dur = row.getLong("duration");
            durationRows[i++] = new Pair<>(dur, row);
        }
        List<Pair<Long, DynamicObject>> list = extractOutliersUsingZScore(durationRows);
        for (Pair<Long, DynamicObject> pair : list) {
            pair.getValue().set("follow", true);
            pair.getValue().set("timeout", true);
        }
        int followCount = 0;
        for (DynamicObject row : entryentity) {
            boolean follow = row.getBoolean("follow");
            if (follow) {
                followCount++;
            }
        }
        double rate = 1.00d * (entryentity.size() - followCount) / entryentity.size();
        data.set("rate", rate);
    }


    /**
     * Arithmetic mean of the durations held as pair keys.
     */
    private double calculateMean(Pair<Long, DynamicObject>[] data) {
        double sum = 0.0;
        for (Pair<Long, DynamicObject> value : data) {
            sum += value.getKey();
        }
        return sum / data.length;
    }

    /**
     * Sample standard deviation, dividing by n−1 rather than n.
     */
    private double calculateStandardDeviation(Pair<Long, DynamicObject>[] data, double mean) {
        double sum = 0.0;
        for (Pair<Long, DynamicObject> value : data) {
            sum += Math.pow(value.getKey() - mean, 2);
        }
        return Math.sqrt(sum / (data.length - 1));
    }

    /**
     * Returns the pairs whose z-score lies beyond ±3. With the n−1 divisor no value's |z| can
     * exceed (n−1)/√n, so a bill with 10 or fewer rows never yields an outlier; at 11 rows the
     * bound is about 3.02.
     */
    private List<Pair<Long, DynamicObject>> extractOutliersUsingZScore(Pair<Long, DynamicObject>[] data) {
        double mean = calculateMean(data);
        double stdDev = calculateStandardDeviation(data, mean);
        List<Pair<Long, DynamicObject>> outliers = new ArrayList<>();

        for (Pair<Long, DynamicObject> value : data) {
            double zScore = (value.getKey() - mean) / stdDev;
            if (Math.abs(zScore) > 3) { // 通常情况下，Z-Score大于3或小于-3视为异常值
                outliers.add(value);
            }
        }

        return outliers;
    }

    /**
     * Lets the consumer report progress without holding the task; execute supplies
     * this::feedbackProgress.
     */
    interface ProgressListener {
        void progress(int percent, String msg, Map<String, Object> customData);
    }

    /**
     * Receives each row result from the runner, writes it onto its line of the bill and reports
     * progress.
     */
    static class RunnerDataConsumer implements Consumer<RunnerData> {
        /**
         * Atomic so the count stays correct if accept is called from several threads.
         */
        private final AtomicInteger finished = new AtomicInteger(0);
        private final String cacheId;
        private final int size;
        private final ProgressListener progressListener;

        public RunnerDataConsumer(int size, String cacheId, ProgressListener progressListener) {
            this.cacheId = cacheId;
            this.progressListener = progressListener;
            this.size = size;
        }

        @Override
        public void accept(RunnerData runnerData) {
            // The counter rises for every result, including ones already marked finished, so those
            // still advance progress though nothing is written for them.
            int finishedCount = finished.incrementAndGet();
            if (!runnerData.getFinish()) {
                // Each result reloads and saves the whole bill.
                DynamicObject data = loadData(Long.parseLong(cacheId));
                DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
                int seq = runnerData.getSeq();
                // seq is 1-based; seq 1 maps to the first entry row.
                DynamicObject entryRow = entryentity.get(seq - 1);
                // The a field gets the answer capped at 2000 through BatchRunnerUtil.leftSubstr,
                // while a_tag keeps the full text that calcRunInfo checks.
                entryRow.set("a", BatchRunnerUtil.leftSubstr(runnerData.getA(), 2000));
                entryRow.set("a_tag", runnerData.getA());
                entryRow.set("score", runnerData.getScore());
                // Durations are divided by 1000; for example, 2500 becomes 2.5.
                entryRow.set("duration", runnerData.getDurations() / 1000.d);
                entryRow.set("reason", runnerData.getReason());
                entryRow.set("chatsessionid", runnerData.getChatSessionId());
                entryRow.set("chattraceid", runnerData.getChatTraceId());
                // Cleared here; calcRunInfo may set it again for duration outliers.
                entryRow.set("timeout", false);
                entryRow.set("scoretraceid", runnerData.getScoreTraceId());
                if (StringUtils.isNotEmpty(runnerData.getA()) && StringUtils.isNotEmpty(runnerData.getReason())) {

                    entryRow.set("bugdesc", "");
                    // Scores below 80 are flagged follow with a blank bugtype; scores of 80 and
                    // above get bugtype A and are not flagged.
                    if (runnerData.getScore() < 80) {
                        entryRow.set("follow", true);
                        entryRow.set("bugtype", "");
                    } else {
                        entryRow.set("bugtype", "A");
                        entryRow.set("follow", false);
                    }
                } else {
                    // A row lacking an answer or a reason gets bugtype H only when an error
                    // description exists; otherwise bugtype, bugdesc and follow stay as loaded.
                    if (StringUtils.isNotEmpty(runnerData.getErrorDesc())) {
                        entryRow.set("bugtype", "H");
                        entryRow.set("bugdesc", runnerData.getErrorDesc());
                    }
                }

                SaveServiceHelper.save(new DynamicObject[]{data});
            }

            // The percent uses integer division; for example, 3 of 8 gives 37.
            progressListener.progress(finishedCount * 100 / size, String.format(ResManager.loadKDString("已完成%s个，共%s个。", "RunnerTask_1", BOS_GPTAS_QA),
                    finishedCount, size), new HashMap<>());

        }
    }

    /**
     * Formats a second count starting from the largest non-zero unit: 90061 gives "1d01:01:01",
     * 3661 gives "01:01:01", 125 gives "02:05", and 7 gives " 7s" because %2d pads with a space.
     */
    public static String convertSecondsToTime(long totalSeconds) {

        long days = totalSeconds / (24 * 3600);
        long remainingSeconds = totalSeconds % (24 * 3600);

        long hours = remainingSeconds / 3600;
        remainingSeconds %= 3600;

        long minutes = remainingSeconds / 60;
        long seconds = remainingSeconds % 60;

        if (days > 0) {
            return String.format("%dd%02d:%02d:%02d", days, hours, minutes, seconds);
        } else if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("%02d:%02d", minutes, seconds);
        } else {
            return String.format("%2ds", seconds);
        }
    }

    /**
     * 开始评测
     */
    public static void startTask(AbstractFormPlugin formPlugin, String actionId, String billId,
                                 Long skillId, List<List<RunnerData>> listRunnerData,
                                 String llmModelId, String promptTemplate, Map<String, Long> filename2id) {
        // Builds a realtime, stoppable job that runs as the current user, with a fresh random id
        // and RunnerTask as the class the scheduler runs.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("bos");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(new LocaleString("BatchRunnerTask").toString());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(RunnerTask.class.getName());
        jobInfo.setCanStop(true);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        Map<String, Object> params = new HashMap<>(16);
        params.put(SKILLID, skillId);
        params.put(CACHEID, billId);
        params.put(LLMMODEL_ID, llmModelId);
        params.put(PROMPT_TEMPLATE, promptTemplate);
        params.put("filename2ids", SerializationUtils.toJsonString(filename2id));
        logger.info("start to excute task, filename2id map {}", SerializationUtils.toJsonString(filename2id));
        // If any row of any group has a batch id, every group is sent under RUNDATAMULTI;
        // otherwise the rows form one group, which is sent under RUNDATA. An empty list puts
        // neither key.
        if (listRunnerData.size() > 0) {
            boolean isMulti = listRunnerData.stream().flatMap(List::stream)
                    .anyMatch(runnerData -> StringUtils.isNotEmpty(runnerData.getBatchId()));
            if (!isMulti) {
                params.put(RUNDATA, SerializationUtils.toJsonString(listRunnerData.get(0)));
            } else {
                List<String> list = new ArrayList<>(16);
                for (List<RunnerData> multiRunnerDatum : listRunnerData) {
                    list.add(SerializationUtils.toJsonString(multiRunnerDatum));
                }
                params.put(RUNDATAMULTI, SerializationUtils.toJsonString(list));
            }
        }

        jobInfo.setParams(params);
        // The close callback carries actionId back to the calling form plugin.
        CloseCallBack closeCallBack = new CloseCallBack(formPlugin, actionId);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("评测中", "RunnerTask_0", BOS_GPTAS_QA));
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // Names RunnerTaskClick as the job form's click handler class.
        jobFormInfo.setClickClassName(RunnerTaskClick.class.getName());
        JobForm.dispatch(jobFormInfo, formPlugin.getView());


    }

    /**
     * Loads a fresh copy of the aikm_evaluationbill bill by id; every reader in this class calls
     * it rather than sharing one instance.
     */
    private static DynamicObject loadData(long billid) {
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("aikm_evaluationbill");
        return BusinessDataReader.loadSingle(billid, dynamicObjectType);
    }


}
