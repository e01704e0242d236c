package unnamed

/** Presenter base: the P of BaseActivity. The screens call no presenter member. */
open class BasePresenter

class FilePresenter : BasePresenter()
class CommonPresenter : BasePresenter()
class ZipFilePresenter : BasePresenter()
class FeedBackPresenter : BasePresenter()
class FindVideoPresenter : BasePresenter()
