package com.draledor.adf.curation.cluser

import akka.actor._

import com.draledor.adf.curation.CurationContext
import com.draledor.adf.curation.CurationDriver
import com.draledor.adf.curation.cluser.CurationJobProtocol._
import com.draledor.adf.grid.utils.LogUtil
import com.draledor.adf.CurationLauncher.LauncherParam
import com.draledor.adf.curation.CurationUtils

class WorkExecutor extends Actor {

  val pubDriver:CurationDriver = CurationDriver.getInstance()
  // Properties are read once per actor instance, then handed to the driver on every Work message.
  pubDriver.loadPropertyFile("curation.properties")
  
  def receive = {
    case Work(_, index: Int, total: Int, job: ExecuteJob) =>
      
      val lParam:LauncherParam = new LauncherParam
      CurationUtils.parseCommandLine(job.command,lParam)
      val driver = CurationDriver.getInstance()
      var definition:CurationContext = null
      // aggregation jobs run without a rule file
      if("Aggr".equals(lParam.getType))
        definition = driver.loadDefinition(job.xmlBytes, null)
      else
      definition = driver.loadDefinition(job.xmlBytes, job.drlBytes)
      definition.taskIndex = index
      definition.totalTasks = total
      // Aggr jobs were loaded without rule bytes, so they get no rule file path.
      if(!"Aggr".equals(lParam.getType))
      definition.drlFile = job.viewPath+".drl"
      driver.setPropertys(pubDriver.getProperties)
      driver.initializeActorSystem(this.self)
      LogUtil.getCoreLog().info("Command :"+lParam.toString())
     
      // The launcher's operation for the command (topN first, then the type), run to its end; the
      // curation's actors answer the asker, not this actor, so the result comes back from here.
      val success = driver.executeCommand(lParam.toCommand, 10800)
      LogUtil.getCoreLog.info(s"Work ${job.jobId}/$index done, success:$success")
      self ! WorkComplete(success)

    case WorkComplete(result: Any) =>
      
      // forward the result to the parent actor
      context.parent ! WorkComplete(result)

  }
  
}
