# Stand-in for git-multimail (not to be had here), holding only what the notification plug-in's
# multimail_executor.py.template calls: Config, GenericEnvironment, OutputMailer and
# run_as_update_hook. It computes the mails of one ref update from the real repository with the
# git command line: a summary mail for the push, then one mail per new commit while their number
# stays within multimailhook.maxCommitEmails. Mails are printed in git-multimail's --stdout form,
# each opened by a line of 75 '='.
import email.utils
import os
import socket
import subprocess

ZEROS = '0' * 40
SEPARATOR = '=' * 75


def git(*args):
    return subprocess.run(('git',) + args, check=True, stdout=subprocess.PIPE,
                          universal_newlines=True).stdout


class Config(object):
    """Reads SECTION.NAME with 'git config', which honours GIT_CONFIG."""

    def __init__(self, section):
        self.section = section

    def get(self, name, default=None):
        result = subprocess.run(['git', 'config', '--get', '%s.%s' % (self.section, name)],
                                stdout=subprocess.PIPE, universal_newlines=True)
        if result.returncode != 0:
            return default
        return result.stdout.strip()


class GenericEnvironment(object):
    def __init__(self, config, pusher=None):
        self.config = config
        self.pusher = pusher or os.environ.get('USER', 'unknown user')
        git_dir = os.path.abspath(os.environ.get('GIT_DIR', '.'))
        name = os.path.basename(git_dir.rstrip('/'))
        self.repo_name = name[:-len('.git')] if name.endswith('.git') else name
        self.recipients = config.get('mailingList', '')
        self.sender = config.get('from', self.pusher)
        self.max_commit_emails = int(config.get('maxCommitEmails', '500'))
        self.prefix = config.get('emailPrefix', '[%s] ' % self.repo_name)


class OutputMailer(object):
    """Writes each mail to a stream instead of sending it."""

    def __init__(self, f):
        self.f = f

    def send(self, lines):
        self.f.write(SEPARATOR + '\n')
        self.f.write(''.join(lines))
        self.f.flush()


class RefUpdate(object):
    def __init__(self, refname, oldrev, newrev):
        self.refname = refname
        self.oldrev = oldrev
        self.newrev = newrev
        for prefix, kind in (('refs/heads/', 'branch'), ('refs/tags/', 'tag')):
            if refname.startswith(prefix):
                self.kind, self.short = kind, refname[len(prefix):]
                break
        else:
            self.kind, self.short = 'reference', refname
        if oldrev == ZEROS:
            self.change = 'created'
        elif newrev == ZEROS:
            self.change = 'deleted'
        else:
            base = git('merge-base', oldrev, newrev).strip() if self.is_commit(oldrev) else ''
            self.change = 'updated' if base == oldrev else 'rewound or rewritten'

    @staticmethod
    def is_commit(rev):
        return git('cat-file', '-t', rev).strip() == 'commit'

    def new_commits(self):
        """Commits reachable from newrev and from no other branch or tag, oldest first."""
        if self.newrev == ZEROS:
            return []
        others = [line.split()[1] for line in git('for-each-ref', '--format=%(objectname) %(refname)',
                                                  'refs/heads/', 'refs/tags/').splitlines()
                  if line.split()[1] != self.refname]
        args = ['rev-list', '--reverse', self.newrev]
        if self.oldrev != ZEROS:
            args.append('^' + self.oldrev)
        if others:
            args += ['--not'] + others
        return git(*args).split()


def headers(env, update, subject, rev=None):
    lines = [
        'Date: %s\n' % email.utils.formatdate(localtime=True),
        'To: %s\n' % env.recipients,
        'Subject: %s\n' % subject,
        'MIME-Version: 1.0\n',
        'Content-Type: text/plain; charset=utf-8\n',
        'Content-Transfer-Encoding: 8bit\n',
        'Message-ID: %s\n' % email.utils.make_msgid(),
        'From: %s\n' % env.sender,
        'Reply-To: %s\n' % env.recipients,
        'X-Git-Host: %s\n' % socket.gethostname(),
        'X-Git-Repo: %s\n' % env.repo_name,
        'X-Git-Refname: %s\n' % update.refname,
        'X-Git-Reftype: %s\n' % update.kind,
    ]
    if rev:
        lines.append('X-Git-Rev: %s\n' % rev)
    lines += [
        'X-Git-Oldrev: %s\n' % update.oldrev,
        'X-Git-Newrev: %s\n' % update.newrev,
        'Auto-Submitted: auto-generated\n',
        '\n',
    ]
    return lines


def refchange_mail(env, update, commits):
    short_old, short_new = update.oldrev[:7], update.newrev[:7]
    if update.change == 'created':
        what = 'now %s' % short_new
    elif update.change == 'deleted':
        what = 'was %s' % short_old
    else:
        what = '%s -> %s' % (short_old, short_new)
    subject = '%s%s %s %s (%s)' % (env.prefix, update.kind, update.short, update.change, what)
    body = ['This is an automated email from the git hooks/post-receive script.\n', '\n',
            '%s pushed a change to %s %s\n' % (env.pusher, update.kind, update.short),
            'in repository %s.\n' % env.repo_name, '\n']
    if update.change == 'deleted':
        body.append('       was  %s\n' % update.oldrev)
        return headers(env, update, subject) + body
    if update.oldrev != ZEROS:
        body.append('      from  %s\n' % update.oldrev)
    body += ['        to  %s\n' % update.newrev, '\n']
    if commits:
        body.append(' This %s includes the following new commits:\n\n' % update.kind)
        for sha in commits:
            body.append('     new  %s\n' % git('log', '-1', '--format=%h %s', sha).strip())
        body.append('\n')
        if len(commits) > env.max_commit_emails:
            body.append('The %d revisions listed above as "new" are entirely new to this\n'
                        'repository; they are too many (more than %d) to be described in\n'
                        'separate emails.\n\n' % (len(commits), env.max_commit_emails))
        else:
            body.append('The revisions listed above as "new" are entirely new to this\n'
                        'repository and will be described in separate emails.\n\n')
    if update.oldrev != ZEROS:
        body += ['Summary of changes:\n', git('diff', '--stat', update.oldrev, update.newrev)]
    return headers(env, update, subject) + body


def revision_mail(env, update, sha, num, total):
    subject = '%s%02d/%02d: %s' % (env.prefix, num, total,
                                    git('log', '-1', '--format=%s', sha).strip())
    body = ['This is an automated email from the git hooks/post-receive script.\n', '\n',
            '%s pushed a commit to %s %s\n' % (env.pusher, update.kind, update.short),
            'in repository %s.\n' % env.repo_name, '\n',
            git('show', '--stat', '--patch', '--format=commit %H%nAuthor: %an <%ae>%nDate:   %ad%n%n%w(0,4,4)%B', sha)]
    return headers(env, update, subject, rev=sha) + body


def run_as_update_hook(environment, mailer, refname, oldrev, newrev):
    update = RefUpdate(refname, oldrev, newrev)
    commits = update.new_commits()
    mailer.send(refchange_mail(environment, update, commits))
    if len(commits) <= environment.max_commit_emails:
        for num, sha in enumerate(commits, 1):
            mailer.send(revision_mail(environment, update, sha, num, len(commits)))
